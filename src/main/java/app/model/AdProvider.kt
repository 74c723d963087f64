package app.model

enum class AdProvider(val value: String) {
    CYTEZO("CYTEZO"),
    ADMANAGER("ADMANAGER"),
    ADSENSE("ADSENSE"),
    CUSTOM("CUSTOM"),
    ;

    companion object {
        /** Null stays null; any unknown code is treated as [CUSTOM]. */
        fun fromValue(value: String?): AdProvider? = when (value) {
            null -> null
            // Matching is case-sensitive, so "admanager" falls through to CUSTOM, not ADMANAGER.
            CYTEZO.value -> CYTEZO
            ADMANAGER.value -> ADMANAGER
            ADSENSE.value -> ADSENSE
            else -> CUSTOM
        }
    }
}
