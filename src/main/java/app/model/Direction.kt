/*
 * Internal in/out direction; fromValue matches case-insensitively and returns null for null or
 * unknown text.
 */
package app.model

internal enum class Direction(val value: String) {
    IN("in"),
    OUT("out"),
    ;

    companion object {
        fun fromValue(value: String?): Direction? = when (value?.lowercase()) {
            IN.value -> IN
            OUT.value -> OUT
            else -> null
        }
    }
}
