/*
 * Wraps a stored StoryEntity with two mutable timestamps and derives display facts from it. A
 * non-null seenAt means seen, and the tags give pinned. Video and the LIVE badge need live to be
 * exactly true, so null counts as false. A non-empty thumbnail gives an image.
 */
package app.content

import ads.StoryEntity
import java.util.Date

/**
 * A stored story with the time it was seen and the time it was last presented. seenAt is only
 * set when the story was seen after its last update.
 */
class Story(
    val entity: StoryEntity,
    var seenAt: Date? = null,
    var presentedAt: Date? = null
) {
    val seen: Boolean
        get() = seenAt != null

    /**
     * Stories tagged "pinned" are listed before the others.
     */
    val pinned: Boolean
        get() = entity.tags.contains("pinned")

    /** A live story plays video. */
    fun hasVideo(): Boolean = entity.live == true

    fun hasImage(): Boolean = !entity.thumbnail.isNullOrEmpty()

    /** The label shown on a story's thumbnail, if any. */
    val badge: String?
        get() = if (entity.live == true) "LIVE" else null
}
