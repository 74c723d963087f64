/*
 * Copies the three base-template strings from a style object; through optString, a missing key
 * becomes "" and never null.
 */
package mapper

import ads.WidgetBaseTemplateEntity
import org.json.JSONObject
import response.WidgetResponse

class WidgetBaseTemplateMapper(private val widget: WidgetResponse) {
    fun map(style: JSONObject): WidgetBaseTemplateEntity = WidgetBaseTemplateEntity(
        mode = style.optString("mode"),
        baseWidgetJsUrl = style.optString("baseWidgetJsUrl"),
        baseTemplateLastHash = style.optString("baseTemplateLastHash")
    )
}
