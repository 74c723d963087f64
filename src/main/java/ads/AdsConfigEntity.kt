/*
 * Holds one widget's ad settings and turns them into a percent-encoded JSON string. The string has
 * top-level scheduling fields, a nested "settings" object for the label and advance options, and a
 * nested "config" object carrying the ad unit path.
 */
package ads

import android.net.Uri
import app.model.AdProvider
import org.json.JSONObject

data class AdsConfigEntity(
    val widgetId: Long,
    val provider: AdProvider,
    val startAdsAt: Int,
    val frequency: Int,
    val maxCount: Int,
    val isEnabled: Boolean,
    val adLabel: String,
    val adLabelBackground: String,
    val adLabelColor: String,
    val allowAdSkip: Boolean,
    val minAutoAdvance: Int,
    val adLabelFontSize: Int,
    val adUnitPath: String
) {
    /**
     * Builds the JSON tree from the inside out, attaching each nested object with put before
     * serializing; widgetId is not written into the output.
     */
    fun toEncodedJson(): String {
        val json = JSONObject()
        json.put("provider", provider)
        json.put("startAdsAt", startAdsAt)
        json.put("frequency", frequency)
        json.put("maxCount", maxCount)
        json.put("enabled", isEnabled)

        val settings = JSONObject()
        settings.put("adLabel", adLabel)
        settings.put("adLabelBackground", adLabelBackground)
        settings.put("adLabelColor", adLabelColor)
        settings.put("allowAdSkip", allowAdSkip)
        settings.put("minAutoAdvance", minAutoAdvance)
        settings.put("adLabelFontSize", adLabelFontSize)
        json.put("settings", settings)

        val config = JSONObject()
        config.put("adUnitPath", adUnitPath)
        json.put("config", config)


        // toString yields compact JSON, so the braces, quotes and colons it contains are
        // percent-encoded by the next step.
        val jsonString = json.toString()

        // Percent-encode everything except letters, digits and "-_.~"
        return Uri.encode(jsonString,"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.~")
    }
}
