/*
 * Parses a stories payload into its optional widget, its story items and its meta object. Each
 * part is null when its key is absent, so a missing stories array stays null rather than becoming
 * an empty list.
 */
package response

import com.calbedex.android_sdk.network.model.CustomAdItem
import org.json.JSONObject

class StoriesResponse(
    val widget: WidgetResponse?,
    val stories: List<CustomAdItem>?,
    val meta: JSONObject?
) {
    companion object {
        fun fromJson(json: JSONObject): StoriesResponse {
            val stories = json.optJSONArray("stories")
            return StoriesResponse(
                json.optJSONObject("widget")?.let { WidgetResponse(it) },
                stories?.let { array -> List(array.length()) { CustomAdItem.fromJson(array.getJSONObject(it)) } },
                json.optJSONObject("meta")
            )
        }
    }
}
