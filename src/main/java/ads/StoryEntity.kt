/*
 * Holds one story's identifiers, tags, poster variants, content and publication state, and gives
 * it value semantics by hand: equals, hashCode and toString cover every constructor property.
 * getPreviewPoster picks a single poster by fallback, and toJson writes a subset of the fields to
 * a JSON string. The companion factory builds a minimal instance from an id, content, kind and
 * widget id, leaving the other nullable fields null. Only storyType can be reassigned after
 * construction, and it takes part in both equality and hashing.
 */
package ads

import app.model.ItemKind
import java.util.Date
import org.json.JSONObject

class StoryEntity constructor(
    val storyId: Long,
    val widgetId: Long,
    val internalTags: String,
    val tags: List<String>,
    val contentType: String,
    val handle: String?,
    val name: String?,
    val url: String?,
    val live: Boolean?,
    val originalPoster: String?,
    val resizedPoster: String?,
    val thumbnail: String?,
    val posterPortrait: String?,
    val posterLandscape: String?,
    val posterSquare: String?,
    val content: String?,
    val deeplink: String?,
    val published: Boolean?,
    val publishedAt: Date?,
    val updatedAt: Date?,
 var storyType: ItemKind?

) {

    /**
     * Returns the first non-null of thumbnail, resizedPoster and originalPoster, in that order;
     * only null falls through, so with thumbnail null and resizedPoster set, resizedPoster is
     * returned, and with all three null the result is null. The portrait, landscape and square
     * posters are never consulted.
     */
    fun getPreviewPoster(): String? {
        return thumbnail ?: resizedPoster ?: originalPoster
    }

    /**
     * Writes the keys id, widgetId, handle, name, live, the six poster fields, published,
     * publishedAt, updatedAt and deeplink; internalTags, tags, contentType, url, content and
     * storyType are not written. org.json's put removes the key when the value is null, so a null
     * field leaves no key rather than a JSON null.
     */
    fun toJson(): String {
        return JSONObject()
            .put("id", storyId)
            .put("widgetId", widgetId)
            .put("handle", handle)
            .put("name", name)
            .put("live", live)
            .put("originalPoster", originalPoster)
            .put("resizedPoster", resizedPoster)
            .put("thumbnail", thumbnail)
            .put("posterPortrait", posterPortrait)
            .put("posterLandscape", posterLandscape)
            .put("posterSquare", posterSquare)
            .put("published", published)
            .put("publishedAt", publishedAt)
            .put("updatedAt", updatedAt)
            .put("deeplink", deeplink)
            .toString()
    }

    companion object {
        // Builds an entity that carries only its content and type; the other fields stay empty.
        fun create(
            storyId: Long,
            content: String,
            storyType: ItemKind,
            widgetId: Long
        ): StoryEntity {
            // Non-nullable text fields get empty strings and tags an empty list because the
            // constructor requires them. For such an instance getPreviewPoster returns null, and
            // toJson for storyId 5 and widgetId 9 holds only the id and widgetId keys.
            return StoryEntity(
                storyId = storyId,
                widgetId = widgetId,
                internalTags = "",
                tags = emptyList(),
                contentType = "",
                handle = null,
                name = null,
                url = null,
                live = null,
                originalPoster = null,
                resizedPoster = null,
                thumbnail = null,
                posterPortrait = null,
                posterLandscape = null,
                posterSquare = null,
                content = content,
                deeplink = null,
                published = null,
                publishedAt = null,
                updatedAt = null,
                storyType = storyType,
            )
        }
    }

    /**
     * Equal only when every constructor property matches under ==, so tags compares list contents
     * and the dates compare by value; an identity match returns early.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StoryEntity) return false
        if (storyId != other.storyId) return false
        if (widgetId != other.widgetId) return false
        if (internalTags != other.internalTags) return false
        if (tags != other.tags) return false
        if (contentType != other.contentType) return false
        if (handle != other.handle) return false
        if (name != other.name) return false
        if (url != other.url) return false
        if (live != other.live) return false
        if (originalPoster != other.originalPoster) return false
        if (resizedPoster != other.resizedPoster) return false
        if (thumbnail != other.thumbnail) return false
        if (posterPortrait != other.posterPortrait) return false
        if (posterLandscape != other.posterLandscape) return false
        if (posterSquare != other.posterSquare) return false
        if (content != other.content) return false
        if (deeplink != other.deeplink) return false
        if (published != other.published) return false
        if (publishedAt != other.publishedAt) return false
        if (updatedAt != other.updatedAt) return false
        if (storyType != other.storyType) return false
        return true
    }

    /**
     * Folds each property in with the multiply-by-31 step, in the same order as equals, with null
     * contributing 0; Int overflow simply wraps. Because storyType is a var and is hashed,
     * reassigning it changes the hash.
     */
    override fun hashCode(): Int {
        var result = storyId.hashCode()
        result = 31 * result + widgetId.hashCode()
        result = 31 * result + internalTags.hashCode()
        result = 31 * result + tags.hashCode()
        result = 31 * result + contentType.hashCode()
        result = 31 * result + (handle?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (live?.hashCode() ?: 0)
        result = 31 * result + (originalPoster?.hashCode() ?: 0)
        result = 31 * result + (resizedPoster?.hashCode() ?: 0)
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (posterPortrait?.hashCode() ?: 0)
        result = 31 * result + (posterLandscape?.hashCode() ?: 0)
        result = 31 * result + (posterSquare?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (deeplink?.hashCode() ?: 0)
        result = 31 * result + (published?.hashCode() ?: 0)
        result = 31 * result + (publishedAt?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        result = 31 * result + (storyType?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property, including content, url and both tag forms that toJson leaves out.
     */
    override fun toString(): String {
        return "StoryEntity(storyId=$storyId, widgetId=$widgetId, internalTags=$internalTags, tags=$tags, contentType=$contentType, handle=$handle, name=$name, url=$url, live=$live, originalPoster=$originalPoster, resizedPoster=$resizedPoster, thumbnail=$thumbnail, posterPortrait=$posterPortrait, posterLandscape=$posterLandscape, posterSquare=$posterSquare, content=$content, deeplink=$deeplink, published=$published, publishedAt=$publishedAt, updatedAt=$updatedAt, storyType=$storyType)"
    }
}
