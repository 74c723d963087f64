/*
 * Builds a WidgetStyle from a widget's style JSON and tags it with the wrapped widget's id; a
 * missing moveSeenToEnd reads as false.
 */
package mapper

import ads.WidgetStyle
import org.json.JSONObject
import response.WidgetResponse

class WidgetStyleMapper(private val widget: WidgetResponse) {
    fun map(style: JSONObject): WidgetStyle = WidgetStyle(
        widgetId = widget.id,
        moveSeenToEnd = style.optBoolean("moveSeenToEnd"),
        itemWidth = style.intOrNull("itemWidth"),
        itemHeight = style.intOrNull("itemHeight"),
        itemSpacing = style.intOrNull("itemSpacing")
    )
}
