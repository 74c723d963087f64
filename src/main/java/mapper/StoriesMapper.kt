/*
 * Copies each field of an item's JSON into a StoryEntity and stamps it with the widget id and the
 * two lookup keys given to the constructor, so every story mapped by one instance shares them.
 * CustomAd.toStory uses this mapper with -1L and empty keys for ads.
 */
package mapper

import ads.StoryEntity
import app.model.ItemKind
import com.calbedex.android_sdk.network.model.CustomAdItem

/**
 * Maps a backend story item to the stored story. internalTags (the cache key) and contentType (the
 * selection value) are the two values stories are looked up by.
 */
class StoriesMapper(
    private val widgetId: Long,
    private val internalTags: String,
    private val contentType: String
) {
    fun map(item: CustomAdItem): StoryEntity {
        val json = item.json
        // A missing tags array maps to an empty list and a missing id to 0, while optional text,
        // flags and dates stay null. storyType falls back to DEFAULT when absent, but a name that
        // is no ItemKind makes valueOf throw.
        val tags = json.optJSONArray("tags")
        return StoryEntity(
            storyId = json.optLong("id"),
            widgetId = widgetId,
            internalTags = internalTags,
            tags = List(tags?.length() ?: 0) { tags!!.getString(it) },
            contentType = contentType,
            handle = json.stringOrNull("handle"),
            name = json.stringOrNull("name"),
            url = json.stringOrNull("url"),
            live = json.booleanOrNull("live"),
            originalPoster = json.stringOrNull("originalPoster"),
            resizedPoster = json.stringOrNull("resizedPoster"),
            thumbnail = json.stringOrNull("thumbnail"),
            posterPortrait = json.stringOrNull("posterPortrait"),
            posterLandscape = json.stringOrNull("posterLandscape"),
            posterSquare = json.stringOrNull("posterSquare"),
            content = json.stringOrNull("content"),
            deeplink = json.stringOrNull("deeplink"),
            published = json.booleanOrNull("published"),
            publishedAt = json.dateOrNull("publishedAt"),
            updatedAt = json.dateOrNull("updatedAt"),
            storyType = ItemKind.valueOf(json.optString("storyType", ItemKind.DEFAULT.name))
        )
    }
}
