/*
 * Turns story events into AppLogger lines: a seen event with its story id and time, a start with
 * its presentation date, and a slide change as a widget and story pair.
 */
package app.analytics

import ads.PresentationEntity
import ads.SeenEntity
import app.util.AppLogger

/**
 * Records what the user did with stories: seen, started, and the story the viewer moved to.
 */
object StoryAnalytics {
    fun storySeen(event: SeenEntity) {
        AppLogger.log("story seen: ${event.storyId} at ${event.seenAt}")
    }

    fun storyStarted(event: PresentationEntity) {
        AppLogger.log("story started: ${event.storyId} at ${event.presentationDate}")
    }

    fun slideChanged(widgetId: Long, storyId: Long) {
        AppLogger.log("story changed: widget $widgetId, story $storyId")
    }
}
