/*
 * Relays every tracked event to each entry in the owner's scrollablePages, tagging it with the
 * owner's current index as read at the moment of the call.
 */
package app.slider

import app.stories3.EventTracker

internal class AnalyticsForwarder(
    private val owner: StoryViewer,
) : EventTracker() {

    override fun trackEvent(
        title: String,
        eventData: String?,
        value: Double,
    ) {
        owner.scrollablePages.forEach { callbacks ->
            callbacks.trackEvent(
                owner.currentIndex.get(),
                title,
                eventData,
                value,
            )
        }
    }
}
