/*
 * Turns the response meta into one SeenEntity per entry of its seen array, or an empty list when
 * there is none.
 */
package mapper

import ads.SeenEntity
import org.json.JSONObject

/**
 * The response meta carries the stories the account has seen: {"seen": [{"storyId", "seenAt"}]}.
 */
class StoryMetaMapper {
    fun map(meta: JSONObject): List<SeenEntity> {
        val seen = meta.optJSONArray("seen")
        return List(seen?.length() ?: 0) {
            val item = seen!!.getJSONObject(it)
            // storyId is required and getLong throws without it; seenAt may be absent and then
            // stays null.
            SeenEntity(item.getLong("storyId"), item.dateOrNull("seenAt"))
        }
    }
}
