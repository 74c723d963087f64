package ui.display

import android.app.Activity

object MultiWindowHelper {
    /**
     * Checks if the given activity is in multi-window mode.
     *
     * @param activity The activity to check
     * @return `true` if in multi-window mode, `false` otherwise
     */
    fun isInMultiWindowMode(activity: Activity): Boolean {
        // Activity.isInMultiWindowMode exists only from API level 24 onward.
        return activity.isInMultiWindowMode
    }
}
