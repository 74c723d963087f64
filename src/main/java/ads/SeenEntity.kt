package ads

import java.util.Date

/**
 * One row of the `seen` table: the story and when it was seen.
 */
data class SeenEntity(
    val storyId: Long,
    val seenAt: Date? = Date()
)
