package app.reporting

import android.net.Uri
import app.stories3.Environment
import app.util.CrashReportRequest
import com.calbedex.android_sdk.network.model.ErrorEvent
import helpers.CrashReportManager

/**
 * Sends an error event to the environment's events host, off the calling thread. Without an
 * environment nothing is sent.
 */
class ErrorReporter {
    fun report(event: ErrorEvent, environment: Environment?, storyId: String) {
        val env = environment ?: return
        val url = Uri.parse(env.getEventsUrl() + "errors").buildUpon()
            .appendQueryParameter("type", event.type)
            .appendQueryParameter("message", event.message)
            .appendQueryParameter("stackTrace", event.stackTrace)
            .appendQueryParameter("accountId", event.accountId)
            .appendQueryParameter("url", event.url)
            .appendQueryParameter("storyId", storyId)
            .build().toString()
        Thread { CrashReportRequest(url, CrashReportManager()).execute() }.start()
    }
}
