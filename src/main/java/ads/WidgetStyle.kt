package ads

/**
 * One row of the `widget_style` table. Every field but widgetId has a default, so a widget
 * without a style still gets one.
 */
data class WidgetStyle(
    val widgetId: Long,
    val moveSeenToEnd: Boolean = false,
    val itemWidth: Int? = null,
    val itemHeight: Int? = null,
    val itemSpacing: Int? = null
)
