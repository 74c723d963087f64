/*
 * Tracks StoriesView instances in a set backed by a WeakHashMap, so membership follows the views'
 * equals and hashCode, and registering a view twice keeps one entry.
 */
package app.registry

import app.stories2.StoriesView
import java.util.Collections
import java.util.WeakHashMap

/**
 * The stories widgets currently attached to a window. Held weakly, so a view that is never
 * unregistered is still collected.
 */
internal object ViewRegistry {
    private val views: MutableSet<StoriesView> = Collections.newSetFromMap(WeakHashMap())

    fun register(view: StoriesView) {
        views.add(view)
    }

    fun unregister(view: StoriesView) {
        views.remove(view)
    }
}
