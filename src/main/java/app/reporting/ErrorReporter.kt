/*
 * Formats an ErrorEvent's type, url and message, together with the given story id, into a single
 * AppLogger line.
 */
package app.reporting

import app.stories3.Environment
import app.util.AppLogger
import com.calbedex.android_sdk.network.model.ErrorEvent

/**
 * Reports an error of the viewer to the log.
 */
class ErrorReporter {
    fun report(event: ErrorEvent, environment: Environment?, storyId: String) {
        AppLogger.log("${event.type} on story $storyId (${event.url}): ${event.message}")
    }
}
