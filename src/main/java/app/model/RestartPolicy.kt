/*
 * Three restart policies for stories; each value string is identical to its constant name.
 */
package app.model

enum class RestartPolicy(val value: String) {
    RESTART_STORIES_ON_APP_LAUNCH("RESTART_STORIES_ON_APP_LAUNCH"),
    RESTART_STORIES_WHEN_OPEN("RESTART_STORIES_WHEN_OPEN"),
    ALWAYS_RESUME_STORY_WHERE_STOPPED("ALWAYS_RESUME_STORY_WHERE_STOPPED"),
}
