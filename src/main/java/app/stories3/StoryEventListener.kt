/*
 * Story callback where onStoryEvent is required and onError does nothing by default.
 */
package app.stories3

import app.content.Story

abstract class StoryEventListener {
    open fun onError(error: SdkError) {
    }

    abstract fun onStoryEvent(story: Story, index: Int)

}
