/*
 * Internal media kinds, display and video, each carrying a lowercase value string.
 */
package app.model

internal enum class MediaKind(val value: String) {
    DISPLAY("display"),
    VIDEO("video"),
    ;

    companion object
}
