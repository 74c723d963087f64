/*
 * Connects the plugin to an in-process messenger and a platform view registry, with a
 * FlutterFragmentActivity under Robolectric. The attach calls register the plugin's side of the
 * channel. The dart channel on the other end of the messenger is the one tests call through and
 * listen on.
 */
package cytezo

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Robolectric

/**
 * The Flutter engine's part for CytezoPlugin, on the engine stand-in: attaches the plugin to the
 * engine and an Activity, and plays Dart: calls methods, records the calls the plugin makes on
 * Dart (answering [ChannelMethods.onStoryCompletion] with [completionReply]) and creates views.
 */
class FlutterHost {
    val messenger = InProcessMessenger()
    val registry = PlatformViewRegistry()
    val activity: FlutterFragmentActivity = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
    val plugin = CytezoPlugin()
    val dart = MethodChannel(messenger.dart, ArgumentKeys.pluginChannelName())
    /**
     * Holds every call the plugin makes on Dart, as method name and arguments, in arrival order,
     * from the main channel and from every view channel.
     */
    val received = mutableListOf<Pair<String, Any?>>()
    /**
     * This is the reply to onStoryCompletion; every other recorded call is answered with null.
     */
    var completionReply: Any? = 0

    init {
        // The engine is attached first, then the activity, and only after both does the Dart side
        // start listening.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        listen(dart)
    }

    private fun listen(channel: MethodChannel) = channel.setMethodCallHandler { call, result ->
        received += call.method to call.arguments
        result.success(if (call.method == ChannelMethods.onStoryCompletion()) completionReply else null)
    }

    /** The reply as [value], [code, message] for an error, or "notImplemented". */
    fun call(method: String, arguments: Any?, channel: MethodChannel = dart): Any? {
        // reply stays null until the plugin answers. A success is wrapped in a list so that a null
        // result still ends the wait; without the wrap, a success with null would wait out the
        // full timeout.
        var reply: Any? = null
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = listOf(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = listOf(errorCode, errorMessage)
            }
            override fun notImplemented() { reply = "notImplemented" }
        })
        settle { reply != null }
        return reply
    }

    /** Dart creates a story view: the engine builds it through the registry and shows it. */
    fun createView(id: Int, params: Map<String, Any?>): Pair<PlatformView, MethodChannel> {
        // The registry builds the view from the factory the plugin registered for the story view
        // type, and the view becomes the activity's content.
        val view = registry.createView(ArgumentKeys.storyViewType(), id, activity, params)
        activity.setContentView(view.getView())
        // The view channel's name joins the prefix and the view id. The channel is listened on so
        // its calls are recorded too.
        val channel = MethodChannel(messenger.dart, "${ParamKeys.channelPrefix}-$id")
        listen(channel)
        return view to channel
    }

    /** Runs the main looper until [done] (10 s at most). */
    fun settle(done: () -> Boolean) = example.StoriesWidgetExample.waitUntil(done)
}
