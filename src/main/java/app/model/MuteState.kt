/*
 * Muted or unmuted state; each value string equals its constant name.
 */
package app.model

enum class MuteState(val value: String) {
    MUTED("MUTED"),
    UNMUTED("UNMUTED"),
}
