/*
 * Maps position strings to AdPosition constants, matching case-insensitively; null or unrecognised
 * text gives null.
 */
package app.model

enum class AdPosition(val value: String) {
    UNDEFINED("undefined"),
    INLINE("inline"),
    OUTSIDE_RIGHT("outside_right"),
    ;

    companion object {
        /**
         * Input is lowercased first, so "Outside_Right" becomes "outside_right" and matches
         * OUTSIDE_RIGHT.
         */
        fun fromValue(value: String?): AdPosition? = when (value?.lowercase()) {
            INLINE.value -> INLINE
            OUTSIDE_RIGHT.value -> OUTSIDE_RIGHT
            UNDEFINED.value -> UNDEFINED
            else -> null
        }
    }
}
