/*
 * Holds one Context in a private field; each setContext call replaces the one held before.
 */
package app.storefront

import android.content.Context

/** Keeps the application context that ShopifyPlugin receives when it is attached to the engine. */
object ContextStore {
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }
}
