/*
 * Reads typed values from a JSONObject that may be null, returning the default when the object is
 * null or lacks the key. A present key of the wrong type makes the get call throw JSONException.
 */
package app.support

import org.json.JSONObject

object JsonHelper {
    fun optString(json: JSONObject?, key: String, defaultValue: String = ""): String =
        if (json?.has(key) == true) json.getString(key) else defaultValue

    fun optInt(json: JSONObject?, key: String, defaultValue: Int = 0): Int =
        if (json?.has(key) == true) json.getInt(key) else defaultValue

    fun optLong(json: JSONObject?, key: String, defaultValue: Long = 0L): Long =
        if (json?.has(key) == true) json.getLong(key) else defaultValue

    fun optBoolean(json: JSONObject?, key: String, defaultValue: Boolean = false): Boolean =
        if (json?.has(key) == true) json.getBoolean(key) else defaultValue
    
    /**
     * Unlike the others, a present value that is not an object gives the default instead of
     * throwing.
     */
    fun optJsonObject(json: JSONObject?, key: String, defaultValue: JSONObject? = null): JSONObject? =
        if (json?.has(key) == true) json.optJSONObject(key) ?: defaultValue else defaultValue

    /**
     * The parser receives null when the child object is missing, so it must accept null.
     */
    fun <T> parseObject(json: JSONObject?, key: String, parser: (JSONObject?) -> T): T {
        val child = optJsonObject(json, key)
        return parser(child)
    }
}
