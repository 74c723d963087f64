package app.slider

import android.annotation.SuppressLint

import com.calbedex.android_sdk.ui.view.CytezoWebView

import java.lang.ref.WeakReference

/**
 * A gesture handler that can be attached to a CytezoWebView to intercept touch events.
 */

interface StoryGestureListener  {

    /**
     * Attaches gesture handling to the provided WebView.
     * Handles touch interactions like dragging, swiping, and tapping.
     * Sets up callbacks for pause, resume, and finish actions.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun attach(
        webView: CytezoWebView,
        slideIndex: Int,
        screenWidth: Float,
        screenHeight: Float,
        eventListener: WeakReference<StoryEventListener>?,
        pauseStory: () -> Unit,
        resumeStory: () -> Unit,
        finishActivity: () -> Unit
    )


    /**
     * In StoryGestureHandler, disabling makes down, move, up, cancel and outside events pass
     * through unconsumed. All other actions are still swallowed.
     */
    fun setEnabled(enabled: Boolean)
}
