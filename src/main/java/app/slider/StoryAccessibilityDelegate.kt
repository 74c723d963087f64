package app.slider

import android.os.Bundle
import android.view.View

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal class StoryAccessibilityDelegate(
    private val storyView: StoryPageFragment,
    private val closeDescription: String,
    private val onClickAction: () -> Unit
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.setTraversalBefore(storyView.webView)

        // Label the click action
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, closeDescription))
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        bundle: Bundle?
    ): Boolean {
        // This is the same id labelled in onInitializeAccessibilityNodeInfo. It runs onClickAction and reports the action as
        // handled, while other ids go to super.
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            onClickAction()
            return true
        }

        return super.performAccessibilityAction(host, action, bundle)
    }
}
