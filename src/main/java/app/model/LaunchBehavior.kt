/*
 * Two launch behaviors, OPEN_STORY_BY_DEFAULT and IGNORE_PRESENTING_STORY, with no string values.
 */
package app.model

enum class LaunchBehavior { OPEN_STORY_BY_DEFAULT, IGNORE_PRESENTING_STORY }
