package app.util

import ads.SeenEntity
import app.stories2.StoriesView
import app.stories3.StorySdk
import app.content.Story
import app.analytics.StoryAnalytics

/**
 * Handles the "seen" logic for a story opened via a deep link.
 *
 * It performs the following actions:
 * 1. Creates a [SeenEntity] for the story.
 * 2. Saves the "seen" event to the repository and tracks it.
 * 3. Notifies the registered story listener that the story has been viewed.
 *
 * Example:
 * ```
 * storiesView.handleStorySeenThroughDeepLink(story)
 * ```
 *
 * @param story The [Story] object that was opened via the deep link.
 * This is a suspending function.
 */
internal suspend fun StoriesView.handleStorySeenThroughDeepLink(story: Story) {
    // This is saved and tracked every time, unlike setStoryAsSeen, which first checks
    // markAsSeen.
    val seenEvent = SeenEntity(story.entity.storyId)
    storyRepository.saveSeenEvent(seenEvent)
    StoryAnalytics.storySeen(seenEvent)
    // indexOf gives -1 when the story is not in the adapter, and the listener still receives that
    // value.
    val index = storiesAdapter.stories.indexOf(story)
    StorySdk.instance.storyListener?.onStoryViewed(story, index)
}
