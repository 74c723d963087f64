package app.theme

/**
 * The widget's title: text, color as an ARGB int, size in sp, alignment, font family name.
 */
class WidgetTitleStyle(
    val textRes: String,
    val colorRes: Int,
    val sizeRes: Int,
    val alignmentRes: TextAlignment,
    val fontRes: String?
)
