package app.slider

import android.os.Bundle
import android.view.View

import s0.k_2

internal class StoryAccessibilityDelegate(
    private val storyView: StoryPageFragment,
    private val closeDescription: String,
    private val onClickAction: () -> Unit
) : r0.a_2() {
    override fun g(host: View, info: k_2) {
        super.g(host, info)
        info.H0(storyView.webView)

        // Label the click action (id 16)
        info.b(k_2.a_2(16, closeDescription))
    }

    override fun j(
        host: View,
        action: Int,
        bundle: Bundle?
    ): Boolean {
        // This is the same id labelled in g. It runs onClickAction and reports the action as
        // handled, while other ids go to super.
        if (action == 16) {
            onClickAction()
            return true
        }

        return super.j(host, action, bundle)
    }
}
