/*
 * Lets a story WebView be dragged right, down (on the first slide) or up (on other slides, when
 * the listener allows it). The view follows the finger with a damped offset and on release either
 * closes the story or springs back. attach installs one touch listener whose gesture state lives
 * in this handler's fields. ACTION_DOWN records the start point and resets that state, ACTION_MOVE
 * picks a direction and translates the view, and ACTION_UP or ACTION_OUTSIDE decides between a
 * tap, a close and an animated return. The story is paused once, when a drag first moves the view,
 * and resumed after the view returns.
 */
package app.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import com.calbedex.android_sdk.ui.view.CytezoWebView

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

class StoryGestureHandler : StoryGestureListener {

    private var enabled = true
    /**
     * Set by a press within 20 px of the view's top. While it is set, moves are swallowed until a
     * release or cancel clears it.
     */
    private var edgeTouched = false

    /**
     * Raw screen coordinates of the press. These are the origin for every drag distance and are
     * unaffected by the view's own translation.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f

    /**
     * Distances in the tracked direction, clamped at zero.
     */
    private var dragDistanceX: Float = 0f
    private var dragDistanceY: Float = 0f

    /**
     * Makes pauseStory and onDragStart run at most once per gesture.
     */
    private var pauseTriggered: Boolean = false

    /**
     * Direction locks that persist for the rest of the gesture. draggingHorizontal skips the
     * vertical checks, and draggingDown skips the horizontal one.
     */
    private var draggingHorizontal = false
    private var draggingDown = false
    private var draggingUp = false

    /**
     * True only when the latest move increased the distance in that direction. A release after
     * holding still or backing off therefore does not close the story.
     */
    private var swipedRight = false
    private var swipedDown = false
    private var swipedUp = false

    /**
     * Damped translation last applied to the view. It is also the start value of the return
     * animation.
     */
    private var horizontalOffset: Float = 0f
    private var verticalOffset: Float = 0f

    /**
     * Copy of the press, replayed to the WebView when a release counts as a tap.
     */
    private lateinit var initialMotionEvent: MotionEvent

    /**
     * Returning true from the listener consumes the event; returning false lets the WebView handle
     * it too. slideIndex 0 enables the down drag and any other index enables the up drag.
     * pageWidth and pageHeight set how quickly the damping grows.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun attach(
        webView: CytezoWebView,
        slideIndex: Int,
        pageWidth: Float,
        pageHeight: Float,
        eventListener: WeakReference<StoryEventListener>?,
        pauseStory: () -> Unit,
        resumeStory: () -> Unit,
        finishActivity: () -> Unit
    ) {

        webView.setOnTouchListener { _, event ->


        if (!isEnabled()) {
            // While disabled, the basic touch actions pass straight through to the WebView and any
            // other action is consumed.
            return@setOnTouchListener when (event.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE -> false
                else -> true
            }
        }

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                // A press in the top 20 px is consumed and starts no gesture.
                if (event.y < 20f) {
                    edgeTouched = true
                    return@setOnTouchListener true
                }

                startX = event.rawX
                startY = event.rawY
                // A copy, because the framework recycles the event after dispatch.
                initialMotionEvent = MotionEvent.obtain(event)

                // Reset all per-gesture state so nothing carries over from the previous touch.
                dragDistanceX = 0f
                dragDistanceY = 0f
                horizontalOffset = 0f
                verticalOffset = 0f

                pauseTriggered = false

                draggingHorizontal = false
                draggingDown = false
                draggingUp = false
                swipedRight = false
                swipedDown = false
                swipedUp = false

                // The press is not consumed, so the WebView still receives it.
                return@setOnTouchListener false
            }

            MotionEvent.ACTION_MOVE -> {
                if (edgeTouched) return@setOnTouchListener true

                // Vertical checks run only until a horizontal drag has been locked in.
                if (!draggingHorizontal) {
                    // Kept so the code can tell whether this move made the drag grow.
                    val previousDeltaY = dragDistanceY
                    val deltaX = abs(event.rawX - startX)

                    if (slideIndex == 0) {

                         // Upward motion clamps to 0, so only downward travel counts.
                         dragDistanceY = max(event.rawY - startY, 0f)
                        swipedDown = dragDistanceY > previousDeltaY


                        // The offset is damped as d*0.4*e^(-1.5d/H). With H = 2000, d = 400 gives
                        // about 118 px and d = 1000 gives about 189 px. The offset peaks at d =
                        // H/1.5 and then shrinks.
                        verticalOffset = (dragDistanceY *  0.4f) * exp((dragDistanceY  / pageHeight) * -1.5f)


                        // Vertical travel wins when horizontal travel is under 0.7 of it, or when
                        // the drag is already locked down. When dragDistanceY is 0, the division
                        // yields infinity or NaN, and either one fails the test.
                        if (draggingDown || (deltaX / dragDistanceY < 0.7)) {
                            draggingDown = true
                            webView.translationY = verticalOffset
                            if (!pauseTriggered && verticalOffset > 0f) {
                                pauseTriggered = true
                                pauseStory()
                                eventListener?.get()?.onDragStart()
                            }
                            // The move is consumed only while the view is displaced. At offset 0
                            // the WebView receives it.
                            if(verticalOffset>0f) return@setOnTouchListener true else return@setOnTouchListener false
                        }

                    } else {
                        // If the listener reference is null or has been cleared, the result counts
                        // as false and no up drag is tracked.
                        val canScrollUp =
                            eventListener?.get()?.canScrollSlide(slideIndex) == true


                        if (canScrollUp) {
                         // Upward travel; downward motion clamps to 0.
                         dragDistanceY = max(startY - event.rawY, 0f) // drag up


                            verticalOffset = ((dragDistanceY) * 0.4f) * exp( (dragDistanceY  / pageHeight) * -1.5f)

                            swipedUp = dragDistanceY > previousDeltaY

                            if (draggingUp || (deltaX / dragDistanceY < 0.7)) {
                                draggingUp = true
                                // A negative translation moves the page up, following the finger.
                                webView.translationY = -verticalOffset

                                if (!pauseTriggered && verticalOffset > 0f) {
                                    pauseTriggered = true
                                    pauseStory()
                                    eventListener?.get()?.onDragStart()
                                }
                                if(verticalOffset>0f) return@setOnTouchListener true else return@setOnTouchListener false
                            }
                        }
                    }
                }

                // Horizontal handling runs unless a down drag is locked or the latest move went
                // further up.
                if (!draggingDown && !swipedUp) {
                    val previousDeltaX = dragDistanceX
                    // Only rightward travel counts; leftward motion clamps to 0.
                    dragDistanceX = max(event.rawX - startX, 0f)
                    swipedRight = dragDistanceX > previousDeltaX

                       // Same damping as the vertical drag, scaled by the page width instead of
                       // the height.
                       horizontalOffset = (dragDistanceX * 0.4f) * exp( (dragDistanceX / pageWidth) * -1.5f)

                    val deltaY = abs(event.rawY - startY)

                    // Same 0.7 ratio test as the vertical drag. Once the drag is locked
                    // horizontal, the lock alone keeps this branch active.
                    if (draggingHorizontal || (deltaY / dragDistanceX < 0.7)) {
                        draggingHorizontal = true


                        webView.translationX = horizontalOffset



                        if (!pauseTriggered && horizontalOffset>0f) {
                            pauseTriggered = true
                            pauseStory()
                            eventListener?.get()?.onDragStart()
                        }
                        if(horizontalOffset>0f) return@setOnTouchListener true else return@setOnTouchListener false
                    }
                }


                // A move that starts no drag is reported to the listener and also passed on to the
                // WebView.
                eventListener?.get()?.onForwardTouch(event)
                return@setOnTouchListener false
            }


            // Cancel snaps back at once, with no animation, and ends a drag that paused the story.
            MotionEvent.ACTION_CANCEL -> {
                edgeTouched = false
                webView.translationY = 0f
                webView.translationX = 0f
                if (pauseTriggered) {
                    eventListener?.get()?.onDragEnd()
                    resumeStory()
                }
                return@setOnTouchListener true
            }


            MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {

                // End of a top-edge press: clear the flag and consume the release without other
                // effects.
                if (edgeTouched) {
                    edgeTouched = false
                    return@setOnTouchListener true
                }
                // onDragEnd is sent on every other release, whether or not the story was paused.
                eventListener?.get()?.onDragEnd()

                // With no horizontal lock, a release within 3 px of vertical travel counts as a
                // tap. The view is reset, the story resumed if it was paused, and the saved press
                // replayed before this release passes through, so the WebView sees a full click.
                // On slides where no up drag is tracked, dragDistanceY stays 0, so every release
                // without a horizontal lock takes this path.
                if (!draggingHorizontal) {
                    if (startY == event.rawY || abs(dragDistanceY) <= 3f) {
                        webView.translationY = 0f
                        if (pauseTriggered) resumeStory()
                        webView.onTouchEvent(initialMotionEvent)
                        return@setOnTouchListener false
                    }
                } else if (!draggingDown && !draggingUp) {
                    // Same tap test for a horizontal drag that moved at most 3 px.
                    if (startX == event.rawX || abs(dragDistanceX) <= 3f) {
                        webView.translationX =  0f
                        if (pauseTriggered) resumeStory()
                        webView.onTouchEvent(initialMotionEvent)
                        return@setOnTouchListener false
                    }
                }

                // A rightward drag longer than 50 px whose latest move still went right closes the
                // story. For example, 60 px still moving closes it, while 60 px after stopping
                // springs back. A vertical drag needs more than 500 px.
                if (dragDistanceX > 50f && swipedRight) {
                    finishActivity()
                    return@setOnTouchListener true
                } else if (dragDistanceY > 500f && (swipedUp || swipedDown)) {
                    finishActivity()
                    return@setOnTouchListener true
                }


                // Otherwise the view animates from its current offset back to 0 over 75 ms, and
                // the story resumes 100 ms after that on the main thread. Vertical locks take
                // precedence over the horizontal one. A release with no locked drag is consumed
                // with no animation.
                val animator : ObjectAnimator =  when {
                    draggingDown || draggingUp -> {
                        ObjectAnimator
                            .ofFloat(webView, "translationY", if (draggingUp) -verticalOffset else verticalOffset, 0f)
                            .apply {
                                duration = 75L
                                addListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            resumeStory()
                                        }, 100L)
                                    }
                                })
                            }
                    }

                    draggingHorizontal -> {
                        ObjectAnimator
                            .ofFloat(webView, "translationX", horizontalOffset, 0f)
                            .apply {
                                duration = 75L
                                addListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            resumeStory()
                                        }, 100L)
                                    }
                                })

                            }
                    }
                    else -> return@setOnTouchListener true
                }

                animator.start()
                return@setOnTouchListener true
            }

            else -> return@setOnTouchListener false
        }
         }
    }


    fun isEnabled(): Boolean = enabled

    /**
     * The listener reads this flag on every event, so a change takes effect from the next touch
     * event.
     */
    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
