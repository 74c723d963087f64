/*
 * Story filters liked, bookmarked or all, each with a lowercase value string.
 */
package app.model

enum class StoryFilter(val value: String) {
    LIKED("liked"),
    BOOKMARKED("bookmarked"),
    ALL("all"),
}
