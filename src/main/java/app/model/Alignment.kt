package app.model

enum class Alignment(val value: String) {
    CENTER("center"),
    START("start"),
    END("end"),
    ;

    /**
     * Numeric codes start at 2: START is 2, END is 3, CENTER is 4. None uses 0 or 1.
     */
    val code: Int
        get() = when (this) {
            START -> 2
            END -> 3
            CENTER -> 4
        }

    companion object {
        /** Parses an alignment string into [Alignment]; unknown or null falls back to CENTER. */
        fun fromValue(value: String?): Alignment = when (value?.lowercase()) {
            START.value -> START
            END.value -> END
            else -> CENTER
        }
    }
}
