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
}
