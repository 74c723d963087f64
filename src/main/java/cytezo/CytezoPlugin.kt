/*
 * Bridges a Flutter method channel to StorySdk on Android, in both directions. Dart calls arrive
 * in onMethodCall, which reads arguments from a map, calls the SDK and answers through Result. SDK
 * callbacks arrive in two inner listener classes; each one packs the story or event into a map and
 * posts a Runnable to the main looper, and that Runnable invokes a Dart method on the shared
 * channel. The channel is created in onAttachedToEngine, and context follows the activity
 * lifecycle. The listeners are handed to the SDK only by initialize and are taken back on engine
 * detach if they are still the registered ones.
 */
package cytezo

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.content.Story as StoryModel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import app.model.LaunchBehavior
import app.model.ResumeMode
import app.model.Visibility
import org.json.JSONArray
import org.json.JSONObject
import app.stories3.Environment
import app.stories3.SdkError
import app.stories3.StoryEventsListener
import app.stories3.StoryEventListener as StoryIndexChangeListener
import app.stories3.StorySdk

class CytezoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine; any posted Runnable that reads it before then throws
     * UninitializedPropertyAccessException on the main thread.
     */
    lateinit var channel: MethodChannel

    /**
     * Holds the current activity and is null between activity detach and reattach; initialize and
     * the widget-height lookup then do nothing or answer null.
     */
    var context: Context? = null
    /**
     * One instance each, so onDetachedFromEngine can tell by identity whether the SDK still holds
     * these listeners.
     */
    private val eventListener = StoryEventListener()
    private val storyListener = StoryIndexListener()


    /**
     * initialize registers this as StorySdk.instance.eventListener; it forwards index changes to
     * Dart.
     */
    inner class StoryIndexListener : StoryIndexChangeListener() {
        // The SDK reports its errors here; StoryEventListener forwards them to Dart.
        override fun onError(error: SdkError) = eventListener.onError(error)

        // Work is posted to the main looper because Flutter channel calls must be made on the
        // platform main thread.
        override fun onStoryEvent(story: StoryModel, index: Int) {

            val params: Map<String, Any> = mapOf(
                "story" to story.entity.toJson(),
                "index" to index
            )
            // The catch only covers posting; an exception thrown later inside run happens on the
            // main thread and is not caught here.
            try {
                Handler(Looper.getMainLooper()).post(StoryIndexChangedRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }

        inner class StoryIndexChangedRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoryIndexChanged(), map)
            }
        }
    }

    /**
     * initialize registers this as StorySdk.instance.storyListener, so it receives open, request,
     * click, close, error, custom, track and page callbacks.
     */
    inner class StoryEventListener : StoryEventsListener() {

        override fun onStoryOpened(story: StoryModel) {

            val params: Map<String, Any> = mapOf(
                "story" to story.entity.toJson()
            )
            try {
                Handler(Looper.getMainLooper()).post(OnStoryTappedRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnStoryTappedRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoryTapped(), map)
            }
        }

        /**
         * Lets Dart decide whether the SDK opens the story; the decision comes back through
         * StoryResultCallback, which passes it to completion.
         */
        override fun onStoryRequest(story: StoryModel, completion: ((behavior: LaunchBehavior) -> Unit)) {

            val params: Map<String, Any> = mapOf(
                "story" to story.entity.toJson()
            )
            try {
                Handler(Looper.getMainLooper()).post(OnStoryCompletionRunnable(this@CytezoPlugin, params, completion))
            } catch (e: Exception) {}
        }
        inner class OnStoryCompletionRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>,
            private val completion: ((behavior: LaunchBehavior) -> Unit)
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoryCompletion(), map, StoryResultCallback(completion))
            }
        }
        /**
         * Maps Dart's reply to a LaunchBehavior. Only an Int 0 opens the story: a reply of 0 gives
         * OPEN_STORY_BY_DEFAULT, while 1, null or 0.0 give IGNORE_PRESENTING_STORY. Errors and a
         * missing Dart handler fall back to opening, so the SDK is never left without an answer.
         */
        inner class StoryResultCallback internal constructor(
            private val completion: ((behavior: LaunchBehavior) -> Unit)
        ) : Result {
            override fun success(result: Any?) {
                completion.invoke(if (result == 0) LaunchBehavior.OPEN_STORY_BY_DEFAULT else LaunchBehavior.IGNORE_PRESENTING_STORY)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                completion.invoke(LaunchBehavior.OPEN_STORY_BY_DEFAULT)
            }

            override fun notImplemented() {
                completion.invoke(LaunchBehavior.OPEN_STORY_BY_DEFAULT)
            }
        }

        /**
         * A click is sent to Dart under onStoryIndex, with the story JSON and the clicked index.
         */
        override fun onStoryClicked(story: StoryModel, index: Int) {

            val params: Map<String, Any> = mapOf(
                "story" to story.entity.toJson(),
                "index" to index
            )
            try {
                Handler(Looper.getMainLooper()).post(OnStoryIndexRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnStoryIndexRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoryIndex(), map)
            }
        }

        override fun onStoryClosed(story: StoryModel) {

            val params: Map<String, Any> = mapOf(
                "story" to story.entity.toJson()
            )
            try {
                Handler(Looper.getMainLooper()).post(OnStoryViewedRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnStoryViewedRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoryViewed(), map)
            }
        }

        /**
         * Flattens SdkError into a single string. A null cause becomes "error: null" because the
         * safe call yields null inside the template.
         */
        override fun onError(error: SdkError) {

            val params: Map<String, Any> = mapOf(
                "exceptionMessage" to "${error.type}, " +
                        "objectType: ${error.objectType}, " +
                        "objectId: ${error.objectId}, " +
                        "message: ${error.message}, " +
                        "error: ${error.error?.localizedMessage}"
            )
            try {
                Handler(Looper.getMainLooper()).post(OnErrorEventRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnErrorEventRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onErrorEvent(), map)
            }
        }

        /**
         * The payload is sent as JSON text because the standard message codec cannot encode a
         * JSONObject.
         */
        override fun onCustomEvent(type: String, data: JSONObject) {
            val params: Map<String, Any> = mapOf(
                "type" to type,
                "data" to data.toString(),
            )
            try {
                Handler(Looper.getMainLooper()).post(OnDataEventRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnDataEventRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onDataEvent(), map)
            }
        }

        override fun onTrackEvent(type: String, data: JSONObject) {
            val params: Map<String, Any> = mapOf(
                "type" to type,
                "data" to data.toString(),
            )
            try {
                Handler(Looper.getMainLooper()).post(OnTypeEventRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnTypeEventRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onTypeEvent(), map)
            }
        }

        /**
         * The superclass runs first. Each story is then converted with toDartStory().toJson() and
         * the whole list is sent as one JSON array string; an empty page is sent as "[]".
         */
        override fun onStoriesPage(widgetId: Long, stories: List<StoryModel>) {
            super.onStoriesPage(widgetId, stories)

            val jsonArray = JSONArray()
            stories.forEach { story ->
                jsonArray.put(story.entity.toDartStory().toJson())
            }

            val params: Map<String, Any> = mapOf(
                "stories" to jsonArray.toString(),
                "widgetId" to widgetId
            )
            try {
                Handler(Looper.getMainLooper()).post(OnStoriesLoadedRunnable(this@CytezoPlugin, params))
            } catch (e: Exception) {}
        }
        inner class OnStoriesLoadedRunnable internal constructor(
            private val plugin: CytezoPlugin,
            private val map: Map<String, Any>
        ) : Runnable {
            override fun run() {
                plugin.channel.invokeMethod(ChannelMethods.onStoriesLoaded(), map)
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name and the view factory must match the names used on the Dart side,
        // because they are looked up by string.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, ArgumentKeys.pluginChannelName())
        channel.setMethodCallHandler(this)

        // Registers StoryViewFactory under storyViewType, so Dart platform views of that type are
        // built by it on this messenger.
        flutterPluginBinding
            .platformViewRegistry
            .registerViewFactory(
                ArgumentKeys.storyViewType(),
                StoryViewFactory(flutterPluginBinding.binaryMessenger)
            )
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            ChannelMethods.initializeMethod() -> {
                initialize(call, result)
            }
            ChannelMethods.widgetHeightMethod() -> {
                // With no activity context, sharedPref is null, so height is null and Dart
                // receives null.
                val sharedPref: SharedPreferences? = context?.getSharedPreferences(
                    "cytezo-settings", Context.MODE_PRIVATE
                )
                // The arguments must be a map; any other type throws ClassCastException here.
                val params = call.arguments as Map<String?, Any?>
                val widgetId = params[ArgumentKeys.widgetIdKey()]
                // Example: widgetId 7 with columnCount 3 reads "flutter_grid_widget_height_7",
                // while columnCount 1 or null reads "widget-7-height". Only Int values from 2 to 5
                // match, so a Long 3 falls back to the non-grid key.
                val columnCount = params[ArgumentKeys.columnCountKey()]
                // Grid widgets keep their height under a different preference key
                val heightKey = if (columnCount == 2 || columnCount == 3 || columnCount == 4 || columnCount == 5) {
                    "flutter_grid_widget_height_$widgetId"
                } else {
                    "widget-$widgetId-height"
                }
                // -1 is returned when the key is missing; zero and negative heights are also
                // reported as null. A stored 240 is sent as 240.0.
                val height = sharedPref?.getInt(heightKey, -1)
                if(height != null && height > 0) {
                    result.success(height.toDouble())
                } else {
                    result.success(null)
                }
            }
            ChannelMethods.setWidgetRatioMethod() -> {
                setWidgetRatio(call, result)
            }
            ChannelMethods.clearStoriesMethod() -> {
                clearStories(call, result)
            }
            ChannelMethods.setStartPositionMethod() -> {
                setStartPosition(call, result)
            }
            ChannelMethods.setVisibilityMethod() -> {
                setVisibility(call, result)
            }
            ChannelMethods.stopTrackingMethod() -> {
                stopTracking(call, result)
            }
            ChannelMethods.platformVersionMethod() -> {
                // Reports the OS release string, for example "Android 13".
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After detaching, neither Dart calls nor SDK events reach the plugin.
        channel.setMethodCallHandler(null)
        // StorySdk.instance is only touched once the SDK says it is initialized. Each listener is
        // cleared only if it is still this plugin's instance, so listeners set by other code are
        // left alone. The crossed field names match the assignments in initialize.
        if (StorySdk.isInitialized()) {
            if (StorySdk.instance.storyListener === eventListener) StorySdk.instance.storyListener = null
            if (StorySdk.instance.eventListener === storyListener) StorySdk.instance.eventListener = null
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity itself serves as the context. A configuration change clears it and then
        // restores the new activity.
        context = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        context = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        context = binding.activity
    }

    override fun onDetachedFromActivity() {
        context = null
    }

    private fun initialize(call: MethodCall, result: Result) {
        // region defaults to "EU" when the key is absent. The SDK is initialized only with a
        // context and both apiKey and accountId, yet the method replies success(null) in every
        // case.
        val params = call.arguments as Map<String, String>
        val apiKey = params[ArgumentKeys.apiKeyKey()]
        val accountId = params[ArgumentKeys.accountIdKey()]
        val region = params[ArgumentKeys.regionKey()] ?: "EU"
        context?.let { ctx ->
            if (apiKey != null && accountId != null) {
                StorySdk.initialize(ctx, apiKey, accountId, Environment.parse(region))
                StorySdk.instance.storyListener = eventListener
                StorySdk.instance.eventListener = storyListener
            }
        }
        result.success(null)
    }

    /**
     * Despite its name, this forwards a tracked event. eventName must be a String, objectId a
     * String or null, and value a Double. An Int value from Dart, for example 1, fails the cast
     * and is answered with result.error, using the exception text as the code.
     */
    private fun setWidgetRatio(call: MethodCall, result: Result) {
        try {
            val params = call.arguments as Map<String?, Any?>
            val eventName = params[ArgumentKeys.eventNameKey()]
            val objectId = params[ArgumentKeys.objectIdKey()]
            val value = params[ArgumentKeys.valueKey()]
            StorySdk.instance.trackEvent(
                eventName as String, objectId as String?, value as Double
            )
            result.success(null)
        } catch (e: Exception) {
            result.error(e.toString(), "", "")
        }
    }

    /**
     * The call arguments are ignored; this only calls trackPresented on the SDK.
     */
    private fun clearStories(call: MethodCall, result: Result) {
        try {
            StorySdk.instance.trackPresented()
            result.success(null)
        } catch (e: Exception) {
            result.error(e.toString(), "", "")
        }
    }

    /**
     * A startPosition of 1 selects FROM_BEGINNING and any other Int selects CONTINUE. A missing or
     * non-Int value fails the cast and returns an error.
     */
    private fun setStartPosition(call: MethodCall, result: Result) {
        try {
            val params = call.arguments as Map<String?, Any?>
            val startPosition = params[ArgumentKeys.startPositionKey()]
            StorySdk.instance.playbackController.setPlaybackMode(
                if ((startPosition as Int) == 1) ResumeMode.FROM_BEGINNING else ResumeMode.CONTINUE
            )
            result.success(null)
        } catch (e: Exception) {
            result.error(e.toString(), "", "")
        }
    }

    /**
     * A visibility of 1 hides the playback controls and any other Int shows them. A missing value
     * returns an error.
     */
    private fun setVisibility(call: MethodCall, result: Result) {
        try {
            val params = call.arguments as Map<String?, Any?>
            val visibility = params[ArgumentKeys.visibilityKey()]

            StorySdk.instance.playbackController.setControlsVisibility(
                if ((visibility as Int) == 1) Visibility.HIDDEN else Visibility.VISIBLE
            )
            result.success(null)
        } catch (e: Exception) {
            result.error(e.toString(), "", "")
        }
    }

    /**
     * The arguments are ignored; this only calls play() on the SDK's playback controller.
     */
    private fun stopTracking(call: MethodCall, result: Result) {
        try {
            StorySdk.instance.playbackController.play()
            result.success(null)
        } catch (e: Exception) {
            result.error(e.toString(), "", "")
        }
    }
}
