/*
 * Adapts PlaybackController to the story viewer. play reports the current story's slide change
 * through the owner's listener. The visibility and resume settings are fanned out to every page
 * the owner has registered.
 */
package app.slider

import app.model.ResumeMode
import app.model.Visibility
import app.stories3.PlaybackController

internal class ViewerPlaybackController(
    private val owner: StoryViewer,
) : PlaybackController() {

    /**
     * Only reports the slide change. Ids come from the story at currentIndex, and an index out of
     * range does nothing.
     */
    override fun play() {
        val story = owner.sliderAdapter.stories.getOrNull(
            owner.currentIndex.get()
        )

        if (story != null) {
            owner.slideEventListener.onSlideChanged(story.entity.widgetId, story.entity.storyId)
        }
    }

    /**
     * HIDDEN becomes pauseStory(true) on every page; any other visibility passes false.
     */
    override fun setControlsVisibility(
        controlsVisibility: Visibility,
    ) {
        // StoryPageFragment's pauseStory does not check its position, so every registered page of
        // that kind pauses, not only the visible one.
        owner.scrollablePages.forEach { callbacks ->
            callbacks.pauseStory(controlsVisibility == Visibility.HIDDEN)
        }
    }

    /**
     * FROM_BEGINNING passes true to every page, other modes false.
     */
    override fun setPlaybackMode(mode: ResumeMode) {
        owner.scrollablePages.forEach { callbacks ->
            callbacks.resumeStoryWithAutoAdvance(
                mode == ResumeMode.FROM_BEGINNING
            )
        }
    }
}
