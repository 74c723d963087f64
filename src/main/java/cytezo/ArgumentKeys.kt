/*
 * Every function returns one fixed string, so a caller gets the same key each time. An argument
 * sent under any other spelling is not found by that key.
 */
package cytezo

/** The plugin channel's name, the story view type, and the argument keys of the plugin's methods. */
object ArgumentKeys {
    fun pluginChannelName(): String = "cytezo"
    fun storyViewType(): String = "cytezo/story_view"

    fun apiKeyKey(): String = "apiKey"
    fun accountIdKey(): String = "accountId"
    fun regionKey(): String = "region"
    fun widgetIdKey(): String = "widgetId"
    fun columnCountKey(): String = "columnCount"
    fun eventNameKey(): String = "eventName"
    fun objectIdKey(): String = "objectId"
    fun valueKey(): String = "value"
    fun startPositionKey(): String = "startPosition"
    fun visibilityKey(): String = "visibility"
}
