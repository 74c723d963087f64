/*
 * Helpers that turn host-app inputs into what the views need. They unwrap a Context to its
 * Activity, make a Typeface from a family name, convert dp to pixels and pack dynamic data into an
 * encoded JSON string. The dp conversion uses the density of StorySdk.instance's resources, not a
 * passed context.
 */
package app.support

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.net.Uri
import app.model.CyteZoDynamicData
import app.stories3.StorySdk
import kotlin.math.roundToInt
import org.json.JSONObject

object ContextUtils {
    /**
     * The Activity this context is or wraps, or null.
     */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // Each ContextWrapper is unwrapped through baseContext. The loop ends at the first context
        // that is not a wrapper, which yields null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /**
     * The typeface of a font family name (e.g. "serif"); null when no name is given.
     */
    fun loadTypeface(context: Context, fontFamily: String?): Typeface? =
        fontFamily?.let { Typeface.create(it, Typeface.NORMAL) }

    /**
     * A size in dp as pixels of the SDK's display.
     */
    fun resolveDimension(dp: Int?): Int? =
        dp?.let { (it * StorySdk.instance.resources.displayMetrics.density).roundToInt() }

    /**
     * The app-level accessibility flag. The SDK offers no setting for it, so it is off and TalkBack
     * alone turns accessibility mode on.
     */
    fun isAccessibilityModeEnabled(context: Context): Boolean = false

    /**
     * The dynamic data as a URL-encoded JSON object of integration id to payload; null when empty.
     */
    fun encodeDynamicData(data: Array<CyteZoDynamicData>): String? {
        if (data.isEmpty()) return null
        val json = JSONObject()
        // A repeated integration id overwrites the earlier entry, so the last one wins.
        data.forEach { json.put(it.dynamicIntegrationId, it.data) }
        // Characters outside the listed set, such as braces, quotes and colons, become UTF-8 %XX
        // escapes.
        return Uri.encode(json.toString(), "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.~")
    }
}
