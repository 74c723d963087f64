/*
 * Three change scopes: all future stories, a single story or presented stories; each value string
 * equals its constant name.
 */
package app.model

enum class ChangeScope(val value: String) {
    APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES("APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES"),
    APPLY_CHANGE_FOR_SINGLE_STORY("APPLY_CHANGE_FOR_SINGLE_STORY"),
    APPLY_CHANGE_FOR_PRESENTED_STORIES("APPLY_CHANGE_FOR_PRESENTED_STORIES"),
}
