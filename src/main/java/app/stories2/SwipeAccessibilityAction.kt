/*
 * Adds a labelled click action to the host's accessibility node and handles that action itself.
 * ACTION_CLICK runs performer and reports it as handled; every other action goes to the default
 * handling.
 */
package app.stories2

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Gives a view a labelled click action for screen readers; activating it runs performer.
 */
class SwipeAccessibilityAction(
    private val label: String,
    private val performer: () -> Unit
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // The default node info is filled first, so the click action is added alongside the
        // standard actions rather than replacing them.
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(
            AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, label)
        )
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            performer()
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
