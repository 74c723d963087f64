/*
 * Groups a story's handle, name, images, tags, id, update time and URL as read-only values.
 */
package cytezo

data class Story(
    val handle: String,
    val name: String,
    val thumbnail: String,
    val tags: List<String>,
    val originalPoster: String,
    val live: Boolean,
    val resizedPoster: String,
    val id: Int,
    val updatedAt: Int,
    val url: String
)
