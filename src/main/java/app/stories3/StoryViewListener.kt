/*
 * Optional view callbacks; both methods have empty defaults, so implementers override only what
 * they need.
 */
package app.stories3

import ads.StoryEntity

interface StoryViewListener {
    fun onDismissed() { }
    fun onStoryDisplayed(storyEntity: StoryEntity, position: Int) { }
}
