/*
 * Turns a tag list into JSON array text such as ["a","b"] and parses it back; text that is not a
 * JSON array throws JSONException.
 */
package converter

import org.json.JSONArray

/**
 * Tags are stored as one JSON array string. A NULL column reads back as an empty list.
 */
class TagsConverter {
    fun tagsToString(tags: List<String>?): String? = tags?.let { JSONArray(it).toString() }

    fun stringToTags(value: String?): List<String> {
        val array = JSONArray(value ?: return emptyList())
        return List(array.length()) { array.getString(it) }
    }
}
