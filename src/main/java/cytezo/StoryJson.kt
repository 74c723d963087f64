/*
 * Maps a StoryEntity to a Story, replacing nulls with empty strings, false or 0, and writes a
 * Story as a JSONObject under snake_case keys.
 */
package cytezo

import ads.StoryEntity
import org.json.JSONArray
import org.json.JSONObject

internal fun StoryEntity.toDartStory(): Story {
    // The updatedAt time is divided by 1000 and truncated, so 2500 becomes 2; a null gives 0.
    return Story(
        handle?: "",
        name?: "",
        thumbnail?: "",
        tags,
        originalPoster?: "",
        live?: false,
        resizedPoster?: "",
        storyId.toInt(),
        updatedAt?.time?.div(1000)?.toInt() ?: 0,
        url?: ""
    )
}

fun Story.toJson(): JSONObject {
    return JSONObject().apply {
        put("handle", handle)
        put("name", name)
        put("thumbnail", thumbnail)
        put("tags", JSONArray(tags))
        put("original_poster", originalPoster)
        put("live", live)
        put("resized_poster", resizedPoster)
        put("id", id)
        put("updated_at", updatedAt)
        put("url", url)
    }
}
