package ads

import java.util.Date

/**
 * One row of the `presentation` table: the story and when it was last presented.
 */
data class PresentationEntity(
    val storyId: Long,
    val presentationDate: Date? = Date()
)
