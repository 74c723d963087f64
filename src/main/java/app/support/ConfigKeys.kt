/*
 * Supplies fixed key strings. Each function returns the same literal on every call, so code that
 * stores a value and later reads it through the same function uses the same key name. Some
 * literals are lowercase words, others are uppercase constants, and in places a literal differs
 * from its function name.
 */
package app.support

internal object ConfigKeys {
    fun widgetConfigKey() : String = "widgetConfig"
    
    fun widgetIdKey() : String = "widgetId"
    
    fun indexKey() : String = "index"
    
    fun positionKey() : String = "position"

    fun dynamicDataKey() : String = "DYNAMIC_DATA"

    fun accountIdKey() : String = "accountId"

    fun dataKey() : String = "data"

    fun adsKey() : String = "ads"

    fun storiesKey() : String = "stories"
    
    fun customAdsKey() : String = "CUSTOM_ADS"

    fun queryParamsKey() : String = "query_params"

    fun audioBehaviourKey() : String = "AUDIO_BEHAVIOUR"

    fun audioDefaultStateKey() : String = "AUDIO_DEFAULT_STATE"

    fun audioUnmuteOnOutputKey() : String = "AUDIO_UNMUTE_ON_OUTPUT_VALUE_CHANGE"

    fun urlPresentationBehaviourKey() : String = "URL_PRESENTATION_BEHAVIOUR"

    fun tutorialPresentedKey() : String = "TUTORIAL_PRESENTED"

    fun safeAreaTopPaddingKey() : String = "SAFE_AREA_TOP_PADDING"

    fun safeAreaBottomPaddingKey() : String = "SAFE_AREA_BOTTOM_PADDING"

    fun themeConfigurationKey() : String = "ACTIVITY_THEME_CONFIGURATION"

    /**
     * Marked internal like its object, so it has the same visibility as the other functions.
     */
    internal fun apiKeyName() : String = "api_key"
}
