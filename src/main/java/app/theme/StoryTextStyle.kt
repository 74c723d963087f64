package app.theme

/**
 * The story titles: size in sp, color as an ARGB int, font family name, alignment.
 */
class StoryTextStyle(val sizeRes: Int, val colorRes: Int, val fontRes: String?, val alignmentRes: TextAlignment)
