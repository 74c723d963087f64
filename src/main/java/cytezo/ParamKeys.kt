/*
 * Fixed keys read from a story view's creation params. channelPrefix has the same text as
 * ArgumentKeys.storyViewType(), so changing one without the other makes them differ.
 */
package cytezo

/** The story view's channel prefix and the keys of its creation params. */
object ParamKeys {
    const val channelPrefix = "cytezo/story_view"

    const val layoutKey = "layout"
    const val heightMultiplierKey = "heightMultiplier"
    const val widgetIdKey = "widgetId"
    const val titlePaddingKey = "titlePadding"
    const val displayFlagKey = "displayFlag"
    const val tagsKey = "tags"
    const val translationsKey = "translations"
    const val filterKey = "filter"
    const val playbackKey = "playback"
    const val urlPresentationKey = "urlPresentation"
    const val changeScopeKey = "changeScope"
    const val muteKey = "mute"
    const val dynamicIntegrationKey = "dynamicIntegration"
    const val customAdsKey = "customAds"
}
