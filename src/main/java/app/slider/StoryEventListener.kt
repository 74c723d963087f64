/*
 * Hooks a story page calls on its host for pauses, forwarded touches, drags, slide changes and
 * finishing, plus scroll and TalkBack queries.
 */
package app.slider

import android.view.MotionEvent

interface StoryEventListener {

    fun onStoryPause()

    fun onForwardTouch(event: MotionEvent)

    fun openNextStory()

    fun onStoryFinished()

    fun onSlideChanged(widgetId: Long , storyId: Long)

    fun onDragStart()

    fun canScrollSlide(storyIndex: Int): Boolean

    fun onDragEnd()

    fun isTalkBackOn(): Boolean
}
