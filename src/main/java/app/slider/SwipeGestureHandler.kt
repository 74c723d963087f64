/*
 * Turns touches on a story web view into drag-to-dismiss and page-swipe feedback. attach installs
 * a touch listener that passes the page position, sizes and callbacks into handleTouch, and the
 * fields carry one gesture's state from ACTION_DOWN through moves to ACTION_UP or ACTION_CANCEL,
 * so a gesture's state is reset only by its DOWN. Moves shift the web view by a damped offset and
 * pause the story; on release the handler either calls finishActivity, replays the saved DOWN to
 * the web view as a tap, or animates back and resumes. Returning true consumes the event, false
 * lets the web view handle it.
 */
package app.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_OUTSIDE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import com.calbedex.android_sdk.ui.view.CytezoWebView
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

internal class SwipeGestureHandler : StoryGestureListener {
    /**
     * Copy of the current gesture's DOWN event, replayed to the web view when a release counts as
     * a tap.
     */
    private var downEvent: MotionEvent? = null
    private var startX = 0F
    private var startY = 0F
    /**
     * Offsets are the damped translations applied to the view; distances are raw finger travel
     * along each axis, clamped at zero.
     */
    private var horizontalOffset = 0F
    private var horizontalDistance = 0F
    private var verticalOffset = 0F
    private var verticalDistance = 0F
    /**
     * Set once a drag pauses the story, so pauseStory and onDragStart fire at most once per
     * gesture.
     */
    private var paused = false

    /**
     * Growing flags record whether the latest move increased the distance; at release only a drag
     * still moving outward dismisses.
     */
    private var verticalGrowing = false
    /**
     * Swiping flags latch once an axis is chosen and stay set until the next DOWN.
     */
    private var verticalSwiping = false

    private var horizontalGrowingRight = false
    private var horizontalSwipingRight = false

    private var horizontalGrowingLeft = false
    private var horizontalSwipingLeft = false

    /**
     * Set by a DOWN near the top edge; moves and the release of that gesture are then consumed
     * untouched.
     */
    private var topEdgeTouched = false

    private var enabled = true

    private fun handleTouch(
        position: Int,
        storyItemWidth: Float,
        webView: CytezoWebView,
        pauseStory: () -> Unit,
        storyEventListenerReference: WeakReference<StoryEventListener>?,
        storyItemHeight: Float,
        finishActivity: () -> Unit,
        resumeStory: () -> Unit,
        v: View,
        event: MotionEvent,
    ): Boolean {

        // While disabled, the five listed actions return false and pass to the web view; any other
        // action returns true.
        if (!isEnabled) {
            return event.action != ACTION_DOWN && event.action != ACTION_UP &&
                    event.action != ACTION_MOVE && event.action != ACTION_CANCEL &&
                    event.action != ACTION_OUTSIDE
        }

        when (event.action) {
            ACTION_DOWN -> {
                // Touches starting at the very top edge are swallowed
                if (event.y < 20) {
                    topEdgeTouched = true
                    return true
                }

                // Raw screen coordinates are used so the view's own translation does not shift the
                // measured travel.
                startX = event.rawX
                startY = event.rawY

                // A copy is kept so the down event can be replayed to the web view when the
                // gesture turns out to be a tap; the framework recycles the original.
                downEvent?.recycle()
                downEvent = MotionEvent.obtain(event)

                horizontalDistance = 0F
                verticalDistance = 0F

                verticalOffset = 0F
                horizontalOffset = 0F
                paused = false

                verticalGrowing = false
                verticalSwiping = false

                horizontalGrowingRight = false
                horizontalSwipingRight = false

                horizontalGrowingLeft = false
                horizontalSwipingLeft = false
            }

            ACTION_UP, ACTION_OUTSIDE -> {
                if (topEdgeTouched) {
                    topEdgeTouched = false
                    return true
                }

                // Called on every release not started at the top edge, even when no drag happened.
                storyEventListenerReference?.get()?.onDragEnd()

                // A release within 3 px of the start counts as a tap: the view is reset and the
                // saved DOWN replayed, and false lets the web view also receive this UP. A latched
                // horizontal swipe is tested on X unless a vertical swipe also latched; otherwise
                // Y is tested.
                if (horizontalSwipingRight || horizontalSwipingLeft) {
                    if (!verticalSwiping && (startX == event.rawX || abs(horizontalDistance) <= 3)) {
                        webView.translationX = 0F
                        if (paused) resumeStory()
                        downEvent?.let {
                            webView.onTouchEvent(it)
                        }
                        return false
                    }
                } else {
                    if (startY == event.rawY || abs(verticalDistance) <= 3) {
                        webView.translationY = 0F
                        if (paused) resumeStory()
                        downEvent?.let {
                            webView.onTouchEvent(it)
                        }
                        return false
                    }
                }

                // && binds tighter than ||, giving three cases: rightward or leftward travel over
                // 50 px, or downward travel over 400 px, each still growing. A 120 px drag whose
                // last move went back inward animates back instead.
                if (horizontalDistance > 50F &&
                    horizontalGrowingRight || horizontalDistance > 50F &&
                    horizontalGrowingLeft || verticalDistance > 400F &&
                    verticalGrowing
                ) {
                    finishActivity()
                    return true
                } else {
                    // Slides back from the current offset to 0 in 75 ms, resuming the story 100 ms
                    // after the animation ends.
                    val animator = if (verticalSwiping) {
                        ObjectAnimator.ofFloat(
                            webView,
                            "translationY",
                            verticalOffset,
                            0F
                        ).apply {
                            duration = 75L
                            addListener(
                                object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        Handler(Looper.getMainLooper())
                                            .postDelayed(
                                                { resumeStory() },
                                                100L
                                            )
                                    }
                                }
                            )
                        }
                    } else if (horizontalSwipingRight || horizontalSwipingLeft) {
                        ObjectAnimator.ofFloat(
                            webView,
                            "translationX",
                            if (horizontalSwipingRight) horizontalOffset else -horizontalOffset,
                            0F
                        ).apply {
                            duration = 75L
                            addListener(
                                object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        Handler(Looper.getMainLooper())
                                            .postDelayed(
                                                { resumeStory() },
                                                100L
                                            )
                                    }
                                }
                            )
                        }
                    } else {
                        // No axis latched, so there is no translation to undo.
                        return true
                    }
                    animator.start()
                    return true
                }
            }

            // Snaps both translations back at once, with no animation, and ends a drag that
            // paused the story.
            ACTION_CANCEL -> {
                topEdgeTouched = false
                webView.translationY = 0F
                webView.translationX = 0F
                if (paused) {
                    storyEventListenerReference?.get()?.onDragEnd()
                    resumeStory()
                }
                return true
            }

            ACTION_MOVE -> {
                if (topEdgeTouched) {
                    return true
                }

                // Horizontal tracking applies only until a vertical swipe has latched.
                if (!verticalSwiping) {
                    val horizontalDistanceOld = horizontalDistance
                    // An axis latches when drift across it stays under 0.7 of travel along it: 100
                    // px across with 50 px of drift gives 0.5 and latches, while 80 px of drift
                    // does not. Zero travel gives an infinite or NaN ratio, which never latches.
                    val crossDrift = abs(event.rawY - startY)

                    // The first page allows only rightward drags; other pages allow leftward drags
                    // only while canScrollSlide agrees, and a missing listener counts as no.
                    if (position == 0) {
                        horizontalDistance = max(event.rawX - startX, 0F)

                        horizontalGrowingRight = horizontalDistance > horizontalDistanceOld
                        // Damped offset: grows more slowly the further the finger travels
                        horizontalOffset = horizontalDistance * 0.4F * exp(horizontalDistance / storyItemWidth * -1.5F)

                        if (horizontalSwipingRight || crossDrift /
                            horizontalDistance < 0.7
                        ) {
                            horizontalSwipingRight = true
                            webView.translationX = horizontalOffset

                            if (!paused && horizontalOffset > 0) {
                                paused = true
                                pauseStory()
                                storyEventListenerReference?.get()?.onDragStart()
                            }

                            // Consumes the move once the view has visibly shifted and skips
                            // vertical tracking for it.
                            return horizontalOffset > 0
                        }
                    } else {
                        val canScroll = storyEventListenerReference?.get()?.canScrollSlide(
                            position
                        ) ?: false

                        if (canScroll) {
                            horizontalDistance = max(startX - event.rawX, 0F)

                            horizontalGrowingLeft = horizontalDistance > horizontalDistanceOld
                            // With width 1000, 200 px of travel gives 200 × 0.4 × e^-0.3 ≈ 59 px;
                            // the offset peaks near 0.1 × width at two thirds of the width and
                            // shrinks after that.
                            horizontalOffset = horizontalDistance * 0.4F * exp(horizontalDistance / storyItemWidth * -1.5F)

                            if (horizontalSwipingLeft || crossDrift /
                                horizontalDistance < 0.7
                            ) {
                                horizontalSwipingLeft = true

                                webView.translationX = -horizontalOffset

                                if (!paused && horizontalOffset > 0) {
                                    paused = true
                                    pauseStory()
                                    storyEventListenerReference?.get()?.onDragStart()
                                }

                                return horizontalOffset > 0
                            }
                        }
                    }
                }

                // Vertical tracking runs unless a rightward swipe latched; a latched leftward
                // swipe has already returned above while canScrollSlide holds.
                if (!horizontalSwipingRight) {
                    val verticalDistanceOld = verticalDistance

                    // Only downward travel counts, measured and damped against the item height.
                    verticalDistance = max(event.rawY - startY, 0F)
                    verticalGrowing = verticalDistance > verticalDistanceOld
                    verticalOffset = verticalDistance * 0.4F * exp(verticalDistance / storyItemHeight * -1.5F)

                    val crossDrift = abs(event.rawX - startX)
                    if (verticalSwiping || crossDrift / verticalDistance < 0.7) {
                        verticalSwiping = true
                        webView.translationY = verticalOffset

                        if (!paused && verticalOffset > 0) {
                            paused = true
                            pauseStory()
                            storyEventListenerReference?.get()?.onDragStart()
                        }

                        return verticalOffset > 0
                    }
                }

                // Moves no swipe claimed go to the listener and also return false, so the web view
                // handles them too, such as scrolling its content.
                storyEventListenerReference?.get()?.onForwardTouch(event)
                return false
            }
        }
        // Any other action, such as a second finger, goes to the web view.
        return false
    }

    val isEnabled: Boolean
        get() = enabled

    /**
     * Takes effect from the next event; while disabled, handleTouch updates no gesture state.
     */
    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun attach(
        webView: CytezoWebView,
        position: Int,
        storyItemWidth: Float,
        storyItemHeight: Float,
        storyEventListenerReference: WeakReference<StoryEventListener>?,
        pauseStory: () -> Unit,
        resumeStory: () -> Unit,
        finishActivity: () -> Unit
    ) {
        // Position and sizes are captured at attach time, so a change to them needs another
        // attach.
        webView.setOnTouchListener { v, event ->
            handleTouch(
                position,
                storyItemWidth,
                webView,
                pauseStory,
                storyEventListenerReference,
                storyItemHeight,
                finishActivity,
                resumeStory,
                v,
                event
            )
        }
    }
}
