package app.model

/**
 * index and fromIndex round-trip; fromIndex(5) yields GRID, whose index is 1.
 */
enum class LayoutType(val value: String) {
    CAROUSEL("carousel"),
    GRID("grid"),
    ;

    /**
     * CAROUSEL = 0, GRID = 1.
     */
    val index: Int get() = if (this == CAROUSEL) 0 else 1

    companion object {
        /** Reverse of [index]: 0 → CAROUSEL, anything else → GRID. */
        fun fromIndex(index: Int): LayoutType = if (index == 0) CAROUSEL else GRID

        /** Reverse of [value]: null stays null, anything other than CAROUSEL → GRID. */
        fun fromValue(value: String?): LayoutType? = when (value) {
            null -> null
            // Case-sensitive: "CAROUSEL" does not match and becomes GRID.
            CAROUSEL.value -> CAROUSEL
            else -> GRID
        }
    }
}
