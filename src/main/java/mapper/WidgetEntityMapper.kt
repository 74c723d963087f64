/*
 * Flattens a WidgetResponse's JSON into one WidgetEntity, keeping the id from the response object.
 */
package mapper

import ads.WidgetEntity
import app.model.LayoutType
import app.model.StoryType
import response.WidgetResponse

/**
 * tags and contentType are left empty; the repository sets them to the key it stores under.
 */
class WidgetEntityMapper {
    fun map(widget: WidgetResponse): WidgetEntity {
        val json = widget.json
        // altCdnUrls becomes a key-to-string map, so {"eu":"x"} gives mapOf("eu" to "x"); it stays
        // null when the object is absent.
        val altCdnUrls = json.optJSONObject("altCdnUrls")
        // Two kinds of default apply. Fields read with stringOrNull, intOrNull and dateOrNull stay
        // null when missing, while optBoolean, optInt and optString fields become false, 0 and "".
        // experienceType is null when absent, and additionalProps is kept as its JSON text.
        return WidgetEntity(
            id = widget.id,
            accountId = json.stringOrNull("accountId"),
            arrowStyle = json.stringOrNull("arrowStyle"),
            autoplay = json.optBoolean("autoplay"),
            autoplayDelay = json.optInt("autoplayDelay"),
            backgroundColor = json.stringOrNull("backgroundColor"),
            itemEffect = json.stringOrNull("itemEffect"),
            name = json.optString("name"),
            openLinksInModal = json.optBoolean("openLinksInModal"),
            openLinksInModalDesktop = json.optBoolean("openLinksInModalDesktop"),
            planName = json.stringOrNull("planName"),
            published = json.optBoolean("published"),
            showTitle = json.optBoolean("showTitle"),
            skipBookend = json.optBoolean("skipBookend"),
            tags = "",
            contentType = "",
            defaultDirection = json.stringOrNull("defaultDirection"),
            type = LayoutType.fromValue(json.stringOrNull("type")),
            experienceType = json.stringOrNull("experienceType")?.let { StoryType.fromValue(it) },
            widgetTitle = json.stringOrNull("widgetTitle"),
            updatedAt = json.dateOrNull("updatedAt"),
            additionalProps = json.optJSONObject("additionalProps")?.toString(),
            altCdnUrls = altCdnUrls?.keys()?.asSequence()?.associateWith { altCdnUrls.getString(it) },
            gridColumnsCount = json.intOrNull("gridColumnsCount")
        )
    }
}
