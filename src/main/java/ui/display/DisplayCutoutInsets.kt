package ui.display

import android.view.DisplayCutout

/**
 * Values are in pixels from the matching display edge, and DisplayCutout needs API level 28.
 */
object DisplayCutoutInsets {
    /**
     * Returns the bottom inset of the safe area.
     * @param displayCutout The `DisplayCutout` instance (always non-null here)
     */
    fun getBottomInset(displayCutout:DisplayCutout): Int {
        // The parameter is non-null, so callers must handle a missing cutout themselves.
        return displayCutout.safeInsetBottom
    }

    /**
     * Returns the left inset of the safe area.
     * @param displayCutout The `DisplayCutout` instance (always non-null here)
     */
    fun getLeftInset(displayCutout:DisplayCutout ): Int {
        return displayCutout.safeInsetLeft
    }

    /**
     * Returns the right inset of the safe area.
     * @param displayCutout The `DisplayCutout` instance (always non-null here)
     */
    fun getRightInset(displayCutout:DisplayCutout): Int {
        return displayCutout.safeInsetRight
    }

    /**
     * Returns the top inset of the safe area.
     * @param displayCutout The `DisplayCutout` instance (always non-null here)
     */
    fun getTopInset(displayCutout:DisplayCutout): Int {
        return displayCutout.safeInsetTop
    }
}
