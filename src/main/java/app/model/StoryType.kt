/*
 * Story or shorts; fromValue gives SHORTS only for the exact text "SHORTS" and STORY otherwise,
 * including null.
 */
package app.model

enum class StoryType(val value: String) {
    STORY("STORY"),
    SHORTS("SHORTS"),
    ;

    companion object {
        fun fromValue(value: String?): StoryType = if (value == SHORTS.value) SHORTS else STORY
    }
}
