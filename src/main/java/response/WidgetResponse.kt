/*
 * Wraps the widget JSON and reads its fields again on every access. id throws when the key is
 * missing; style and ads return null.
 */
package response

import org.json.JSONObject

/**
 * The widget as the backend sends it; style and ads are its nested objects.
 */
class WidgetResponse(val json: JSONObject) {
    val id: Long
        get() = json.getLong("id")

    val style: JSONObject?
        get() = json.optJSONObject("style")

    val ads: JSONObject?
        get() = json.optJSONObject("ads")
}
