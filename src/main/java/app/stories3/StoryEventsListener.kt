/*
 * Callback contract a host app implements to hear about story opening, closing, clicks, errors,
 * custom events and tracking events. Abstract methods must be overridden; open ones do nothing
 * unless overridden.
 */
package app.stories3

import app.content.Story
import app.model.LaunchBehavior
import org.json.JSONObject
import androidx.core.view.ScrollingView

abstract class StoryEventsListener {
    abstract fun onStoryOpened(story: Story)

    abstract fun onStoryClosed(story: Story)

    open fun onStoryViewed(story: Story, slideIndex: Int) {
    }

    abstract fun onStoryClicked(story: Story, slideIndex: Int)

    abstract fun onError(error: SdkError)

    /**
     * The app answers by invoking callback with the LaunchBehavior to use for the requested story.
     */
    abstract fun onStoryRequest(story: Story, callback: (LaunchBehavior) -> Unit)

    abstract fun onCustomEvent(event: String, data: JSONObject)

    open fun onStoriesPage(currentPage: Long, stories: List<Story>) {
    }

    open fun onScroll(view: ScrollingView, widgetId: Long, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    }

    open fun onStoriesUpdated(stories: List<Story>) {
    }

    abstract fun onTrackEvent(category: String, data: JSONObject)
}
