/*
 * loadStories and loadAds each build a path with the stored credentials and hand it to get, which
 * runs the request on the IO dispatcher and returns every outcome as a RemoteResult. The source
 * keeps no state. Each call reads the base URL, API key and account id from StorySdk.instance at
 * that moment.
 */
package datasource

import ads.AdsConfigEntity
import android.net.Uri
import app.model.StoryFilter
import app.state.LoadStatus
import app.stories3.StorySdk
import config.StoriesFilterConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpMethod
import org.json.JSONObject
import response.AdsDataResponse
import response.StoriesResponse

/**
 * The stories backend at StorySdk.getBaseUrl(). Every failure (no connection, HTTP status 400 and
 * above, a body that is not the expected JSON) comes back as FAILED with its exception.
 */
internal class StoriesRemoteSource {
    suspend fun loadStories(widgetId: Long?, filter: StoriesFilterConfig?): RemoteResult<StoriesResponse> {
        // With no filter, the type is StoryFilter.ALL's value. A non-empty toQueryParams result is
        // appended after an ampersand, as in "&tags=news", and an empty one adds nothing.
        val type = (filter?.selectionType ?: StoryFilter.ALL).value
        val query = filter?.toQueryParams()?.takeIf { it.isNotEmpty() }?.let { "&$it" } ?: ""
        return get("api/widgets/$widgetId/stories?platform=android&${credentials()}&type=$type$query") {
            StoriesResponse.fromJson(it)
        }
    }

    suspend fun loadAds(widgetId: Long?, adsConfig: AdsConfigEntity): RemoteResult<AdsDataResponse> {
        // The config goes into the query exactly as toEncodedJson returns it; no further encoding
        // happens here.
        return get("api/widgets/$widgetId/ads?${credentials()}&config=${adsConfig.toEncodedJson()}") {
            AdsDataResponse.fromJson(it)
        }
    }

    private fun credentials(): String {
        val sdk = StorySdk.instance
        // Both values are URL-encoded, so a character like & inside them cannot split the query.
        return "api_key=${Uri.encode(sdk.getStoredApiKey())}&account_id=${Uri.encode(sdk.getStoredAccountId())}"
    }

    private suspend fun <T> get(path: String, parse: (JSONObject) -> T): RemoteResult<T> = withContext(Dispatchers.IO) {
        try {
            // The path is appended to the base URL as is, so the base URL must supply the
            // separating slash.
            val connection = URL(StorySdk.instance.getBaseUrl() + path).openConnection() as HttpURLConnection
            connection.requestMethod = HttpMethod.GET.name
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                // Reading responseCode sends the request. An error status fails without reading
                // the body, and the finally disconnects on both branches.
                val code = connection.responseCode
                if (code >= 400) {
                    RemoteResult(LoadStatus.FAILED, error = IOException("HTTP $code"))
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    RemoteResult(LoadStatus.SUCCESS, parse(JSONObject(body)))
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            RemoteResult(LoadStatus.FAILED, error = e)
        }
    }

    companion object {
        fun create(): StoriesRemoteSource = StoriesRemoteSource()
    }
}
