/*
 * Builds an AdsConfigEntity from one ads JSON object, taking the widget id from the WidgetResponse
 * rather than from the JSON.
 */
package mapper

import ads.AdsConfigEntity
import app.model.AdProvider
import org.json.JSONObject
import response.WidgetResponse

/**
 * Reads the layout AdsConfigEntity.toEncodedJson writes: counts at the top, a "settings" and a
 * "config" object.
 */
class AdsConfigMapper(private val widget: WidgetResponse) {
    fun map(ads: JSONObject): AdsConfigEntity {
        // Missing keys never throw: absent text reads as "", numbers as 0 and flags as false. A
        // missing settings object gives every setting those defaults. A provider for which
        // fromValue gives null falls back to CUSTOM, and adUnitPath is "" without a config object.
        val settings = ads.optJSONObject("settings") ?: JSONObject()
        return AdsConfigEntity(
            widgetId = widget.id,
            provider = AdProvider.fromValue(ads.optString("provider")) ?: AdProvider.CUSTOM,
            startAdsAt = ads.optInt("startAdsAt"),
            frequency = ads.optInt("frequency"),
            maxCount = ads.optInt("maxCount"),
            isEnabled = ads.optBoolean("enabled"),
            adLabel = settings.optString("adLabel"),
            adLabelBackground = settings.optString("adLabelBackground"),
            adLabelColor = settings.optString("adLabelColor"),
            allowAdSkip = settings.optBoolean("allowAdSkip"),
            minAutoAdvance = settings.optInt("minAutoAdvance"),
            adLabelFontSize = settings.optInt("adLabelFontSize"),
            adUnitPath = ads.optJSONObject("config")?.optString("adUnitPath") ?: ""
        )
    }
}
