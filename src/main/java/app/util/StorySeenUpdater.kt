package app.util

import ads.SeenEntity
import app.slider.StoryViewer
import app.stories3.StorySdk
import app.analytics.StoryAnalytics

/**
 * Tracks that a story has been seen by the user.
 *
 * This is a suspendable function that must be called from a coroutine.
 * It does the following:
 * 1. If [markAsSeen] is true and the current story is the one being marked, it saves a "seen" event.
 * 2. It finds the corresponding [Story] object in the adapter and notifies the registered story listener.
 *
 * @param seenStoryId The ID of the story that has been viewed.
 */
internal suspend fun StoryViewer.setStoryAsSeen(seenStoryId: Long?) {
    // Nothing is saved when seenStoryId is null.
    if (markAsSeen && storyId == seenStoryId) {
        seenStoryId?.let {
            val seenEvent = SeenEntity(it)
            storiesRepository.saveSeenEvent(seenEvent)
            StoryAnalytics.storySeen(seenEvent)
        }
    }
    // The listener is told even when no seen event was saved, and an id missing from the adapter
    // skips it.
    val story = sliderAdapter.stories.find { it.entity.storyId == seenStoryId }
    story?.let {
        val listener = StorySdk.instance.storyListener
        listener?.onStoryViewed(it, sliderAdapter.stories.indexOf(it))
    }
}
