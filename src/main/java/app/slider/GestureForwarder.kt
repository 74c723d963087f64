/*
 * Routes all four gesture overlay callbacks (started, in progress, ended and cancelled) to the
 * owner's handleTouch with the bare motion event, dropping the overlay argument, so the owner
 * handles one uniform touch stream whatever the gesture phase.
 */
package app.slider

import android.gesture.GestureOverlayView
import android.view.MotionEvent

internal class GestureForwarder(
    private val owner: StoryViewer,
) : GestureOverlayView.OnGestureListener {

    override fun onGesture(
        overlay: GestureOverlayView,
        event: MotionEvent,
    ) {
        owner.handleTouch(event)
    }

    override fun onGestureCancelled(
        overlay: GestureOverlayView,
        event: MotionEvent,
    ) {
        owner.handleTouch(event)
    }

    override fun onGestureEnded(
        overlay: GestureOverlayView,
        event: MotionEvent,
    ) {
        owner.handleTouch(event)
    }

    override fun onGestureStarted(
        overlay: GestureOverlayView,
        event: MotionEvent,
    ) {
        owner.handleTouch(event)
    }
}
