/*
 * Holds fixed method-name strings that incoming calls are matched against and outgoing calls are
 * sent under. The plugin-level names are functions returning literals, while the story-view names
 * are const vals, usable as compile-time constants such as when branches. Some names differ only
 * slightly, like onStoryIndex and onStoryIndexChanged, and each is a separate method.
 */
package cytezo

/**
 * Method names of the plugin channel (functions, used by CytezoPlugin) and of each story view's
 * channel (properties, used by StoryWidgetView). The Dart side uses the same strings.
 */
object ChannelMethods {
    // Dart -> plugin
    fun initializeMethod(): String = "initialize"
    fun widgetHeightMethod(): String = "getWidgetHeight"
    fun setWidgetRatioMethod(): String = "setWidgetRatio"
    fun clearStoriesMethod(): String = "clearStories"
    fun setStartPositionMethod(): String = "setStartPosition"
    fun setVisibilityMethod(): String = "setVisibility"
    fun stopTrackingMethod(): String = "stopTracking"
    fun platformVersionMethod(): String = "getPlatformVersion"

    // plugin -> Dart
    fun onStoryTapped(): String = "onStoryTapped"
    fun onStoryCompletion(): String = "onStoryCompletion"
    fun onStoryIndex(): String = "onStoryIndex"
    fun onStoryViewed(): String = "onStoryViewed"
    fun onErrorEvent(): String = "onErrorEvent"
    fun onDataEvent(): String = "onDataEvent"
    fun onTypeEvent(): String = "onTypeEvent"
    fun onStoriesLoaded(): String = "onStoriesLoaded"
    fun onStoryIndexChanged(): String = "onStoryIndexChanged"

    // Dart -> story view
    const val loadStories = "loadStories"
    const val updateConfig = "updateConfig"
    const val openByHandle = "openByHandle"
    const val openById = "openById"
    const val openByIndex = "openByIndex"
}
