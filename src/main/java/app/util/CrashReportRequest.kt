/*
 * Sends one GET request to the given URL and ignores the status and body. execute blocks its
 * thread for up to the connect and read timeouts. Any exception is caught and only logged under
 * the manager's tag.
 */
package app.util

import android.util.Log
import helpers.CrashReportManager
import network.HttpMethod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class CrashReportRequest(private val url: String, private val manager: CrashReportManager) {
    fun execute() {
        try {
            val urlConnection: HttpURLConnection = URL(this.url).openConnection() as HttpURLConnection
            urlConnection.setRequestMethod(HttpMethod.GET.name)
            urlConnection.setConnectTimeout(5000) // Set connection timeout to 5 seconds
            urlConnection.setReadTimeout(5000) // Set read timeout to 5 seconds
            urlConnection.connect()
            urlConnection.responseCode // connect() alone never sends the request
            urlConnection.disconnect()
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must come before
            // the IOException catch to log its own message.
            Log.d(
                CrashReportManager.tagOf(this.manager),
                "Connection timed out: " + e.message
            )
        } catch (e: IOException) {
            Log.d(CrashReportManager.tagOf(this.manager), "Network error: " + e.message)
        } catch (e: Exception) {
            Log.d(CrashReportManager.tagOf(this.manager), "Unexpected error: " + e.message)
        }
    }
}
