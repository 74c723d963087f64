/*
 * Calls each method of the plugin's main channel once, then creates story view 1 for widget 7 and
 * drives it over that view's channel. Each call is printed with its reply, and at the end every
 * call that reached Dart is listed. The local stories server and the Environment base-URL property
 * are set up before FlutterHost is built. Both are undone in finally, so even a failing call stops
 * the server and clears the property, which the whole JVM shares.
 */
package example

import app.stories3.Environment
import cytezo.ArgumentKeys
import cytezo.ChannelMethods
import cytezo.FlutterHost
import cytezo.ParamKeys
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): the Flutter engine's part for CytezoPlugin, on the engine stand-in
 * and the stand-in stories server. Attaches the plugin to the engine and an Activity, calls each
 * method, creates a story view for widget 7 and prints the replies and the calls reaching Dart.
 */
@RunWith(RobolectricTestRunner::class)
class CytezoPluginExample {
    @Test
    fun run() {
        val server = StoriesServer.start(0, File("stubs/stories-server/stories.tsv").toPath())
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        try {
            val host = FlutterHost()
            // Sends the call through host.call and prints the reply. The default channel is the
            // main channel, host.dart; view methods pass the view's own channel instead.
            fun show(method: String, args: Map<String, Any?>?, channel: MethodChannel = host.dart) =
                println("Dart -> ${channel.name}: $method $args\n    reply ${host.call(method, args, channel)}")

            show(ChannelMethods.initializeMethod(), mapOf(ArgumentKeys.apiKeyKey() to "demo-key",
                ArgumentKeys.accountIdKey() to "demo-account", ArgumentKeys.regionKey() to "EU"))
            show(ChannelMethods.platformVersionMethod(), null)
            show(ChannelMethods.setWidgetRatioMethod(), mapOf(ArgumentKeys.eventNameKey() to "ratio",
                ArgumentKeys.objectIdKey() to "7", ArgumentKeys.valueKey() to 0.75))
            show(ChannelMethods.clearStoriesMethod(), null)
            show(ChannelMethods.setStartPositionMethod(), mapOf(ArgumentKeys.startPositionKey() to 1))
            show(ChannelMethods.setVisibilityMethod(), mapOf(ArgumentKeys.visibilityKey() to 0))
            show(ChannelMethods.stopTrackingMethod(), null)

            val params = mapOf(ParamKeys.layoutKey to 2, ParamKeys.widgetIdKey to 7, ParamKeys.tagsKey to listOf("news"))
            println("Dart creates view ${ArgumentKeys.storyViewType()} #1 with $params")
            // createView returns the view and its channel. Only the channel is kept here, under
            // the name view, and it carries the calls below.
            val (_, view) = host.createView(1, params)
            show(ChannelMethods.loadStories, null, view)
            // Waits until both the stories-loaded event and a size call have reached Dart, so the
            // height query and the open calls run against loaded stories.
            host.settle { host.received.any { it.first == ChannelMethods.onStoriesLoaded() } && host.received.any { it.first == "size" } }
            // Asked on the main channel, for widget 7 laid out in 2 columns.
            show(ChannelMethods.widgetHeightMethod(), mapOf(ArgumentKeys.widgetIdKey() to 7, ArgumentKeys.columnCountKey() to 2))
            show(ChannelMethods.openByHandle, mapOf("handle" to "second"), view)
            show(ChannelMethods.openById, mapOf("id" to 101L), view)
            show(ChannelMethods.openByIndex, mapOf("position" to 0), view)
            show(ChannelMethods.updateConfig, mapOf(ParamKeys.tagsKey to listOf("sport")), view)

            println("Calls that reached Dart:")
            host.received.forEach { (method, args) -> println("  $method $args") }
        } finally {
            server.stop(0)
            System.clearProperty(Environment.BASE_URL_PROPERTY)
        }
    }
}
