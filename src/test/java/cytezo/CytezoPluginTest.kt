/*
 * Runs the plugin under a FlutterHost that plays the Dart side over the plugin channel. Each test
 * gets a new host and initialises the SDK through the initialize channel method with a key,
 * account and region, so StorySdk.instance is built by the plugin. Tests then call channel methods
 * and check the replies, or fire SDK listener callbacks and check the calls recorded on Dart. One
 * test loads a widget against a local stories server. Another answers completion calls to choose a
 * launch behaviour.
 */
package cytezo

import android.content.Context
import android.os.Build
import app.content.Story
import app.model.LaunchBehavior
import app.model.ResumeMode
import app.model.StoryFilter
import app.model.Visibility
import app.stories3.Environment
import app.stories3.EventTracker
import app.stories3.PlaybackController
import app.stories3.StorySdk
import app.support.PrefsStore
import com.calbedex.android_sdk.network.model.CustomAdItem
import mapper.StoriesMapper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Plays the Flutter engine and Dart against CytezoPlugin over the plugin channel. */
@RunWith(RobolectricTestRunner::class)
class CytezoPluginTest {
    private lateinit var host: FlutterHost
    /**
     * The story is mapped from a custom ad item with id 101, handle first and an update time in
     * milliseconds. The same story is used for every event.
     */
    private val story = Story(
        StoriesMapper(7, "", StoryFilter.ALL.value)
            .map(CustomAdItem(JSONObject().put("id", 101).put("handle", "first").put("name", "First")
                .put("updatedAt", 1704067200000)))
    )

    @Before
    fun attach() {
        host = FlutterHost()
        val args = mapOf(ArgumentKeys.apiKeyKey() to "demo-key", ArgumentKeys.accountIdKey() to "demo-account",
            ArgumentKeys.regionKey() to "us")
        // A success reply is wrapped in a one-item list, so listOf(null) means success with no
        // value.
        assertEquals(listOf(null), host.call(ChannelMethods.initializeMethod(), args))
    }

    @Test
    fun channelMethodsReply() {
        assertEquals("demo-key", StorySdk.instance.getStoredApiKey())
        assertEquals("demo-account", StorySdk.instance.getStoredAccountId())

        host.activity.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE).edit()
            .putInt("widget-7-height", 240).putInt("flutter_grid_widget_height_7", 410).commit()
        val widget = ArgumentKeys.widgetIdKey() to 7
        // Without a column count, the height comes from widget-7-height. With one, it comes from
        // the grid key. Both come back as doubles.
        assertEquals(listOf(240.0), host.call(ChannelMethods.widgetHeightMethod(), mapOf(widget)))
        assertEquals(listOf(410.0), host.call(ChannelMethods.widgetHeightMethod(), mapOf(widget, ArgumentKeys.columnCountKey() to 3)))

        val tracked = mutableListOf<Any?>()
        StorySdk.instance.eventTracker = object : EventTracker() {
            override fun trackEvent(category: String, action: String?, value: Double) { tracked.addAll(listOf(category, action, value)) }
        }
        // setWidgetRatio passes the event name, object id and value to the tracker as category,
        // action and value.
        val ratio = mapOf(ArgumentKeys.eventNameKey() to "ratio", ArgumentKeys.objectIdKey() to "7")
        assertEquals(listOf(null), host.call(ChannelMethods.setWidgetRatioMethod(), ratio + (ArgumentKeys.valueKey() to 1.5)))
        assertEquals(listOf("ratio", "7", 1.5), tracked)
        StorySdk.instance.eventTracker = null
        // A value of 2 arrives as an Integer rather than a Double. The reply is then an error
        // whose code begins with ClassCastException.
        val bad = host.call(ChannelMethods.setWidgetRatioMethod(), ratio + (ArgumentKeys.valueKey() to 2)) as List<*>
        assertTrue(bad.toString(), (bad[0] as String).startsWith("java.lang.ClassCastException"))

        // Clearing stories leaves the tutorial marked as presented in PrefsStore.
        assertEquals(listOf(null), host.call(ChannelMethods.clearStoriesMethod(), null))
        assertEquals("presented", PrefsStore.instance.getString("TUTORIAL_PRESENTED"))

        val playback = mutableListOf<Any>()
        // Playback calls go to the pending controller. Start position 1 is recorded as
        // FROM_BEGINNING, visibility 1 as HIDDEN, and stopTracking ends in play.
        StorySdk.instance.pendingPlaybackController = object : PlaybackController() {
            override fun play() { playback += "play" }
            override fun setControlsVisibility(controlsVisibility: Visibility) { playback += controlsVisibility }
            override fun setPlaybackMode(mode: ResumeMode) { playback += mode }
        }
        assertEquals(listOf(null), host.call(ChannelMethods.setStartPositionMethod(), mapOf(ArgumentKeys.startPositionKey() to 1)))
        assertEquals(listOf(null), host.call(ChannelMethods.setVisibilityMethod(), mapOf(ArgumentKeys.visibilityKey() to 1)))
        assertEquals(listOf(null), host.call(ChannelMethods.stopTrackingMethod(), null))
        assertEquals(listOf(ResumeMode.FROM_BEGINNING, Visibility.HIDDEN, "play"), playback)
        StorySdk.instance.pendingPlaybackController = null

        // The platform version reply is Android plus the release. An unknown method gets a bare
        // notImplemented, with no list around it.
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), host.call(ChannelMethods.platformVersionMethod(), null))
        assertEquals("notImplemented", host.call("unknown", null))
    }

    @Test
    fun sdkEventsReachDartWithTheirParameters() {
        // Each event sends its story as toJson text, plus the slide index when the callback has
        // one.
        val json = story.entity.toJson()
        val data = JSONObject().put("action", "story_started")
        // The names on Dart differ from the listener's: opened goes out as onStoryTapped, clicked
        // as onStoryIndex, and closed as onStoryViewed.
        StorySdk.instance.storyListener!!.run {
            onStoryOpened(story)
            onStoryClicked(story, 2)
            onStoryClosed(story)
            onCustomEvent("story_started", data)
            onTrackEvent("click", data)
            onStoriesPage(7, listOf(story))
        }
        StorySdk.instance.eventListener!!.onStoryEvent(story, 3)
        // The wait ends once all seven calls have been recorded on the Dart side.
        host.settle { host.received.size == 7 }

        // The stories page goes out in a shorter shape, with snake_case keys and empty strings for
        // thumbnail, url and the posters. updated_at is in seconds, so 1704067200000 ms becomes
        // 1704067200, and widgetId arrives as a Long.
        val dartStory = JSONArray().put(JSONObject().put("handle", "first").put("name", "First").put("thumbnail", "")
            .put("tags", JSONArray()).put("original_poster", "").put("live", false).put("resized_poster", "")
            .put("id", 101).put("updated_at", 1704067200).put("url", "")).toString()
        assertEquals(listOf(
            ChannelMethods.onStoryTapped() to mapOf("story" to json),
            ChannelMethods.onStoryIndex() to mapOf("story" to json, "index" to 2),
            ChannelMethods.onStoryViewed() to mapOf("story" to json),
            ChannelMethods.onDataEvent() to mapOf("type" to "story_started", "data" to data.toString()),
            ChannelMethods.onTypeEvent() to mapOf("type" to "click", "data" to data.toString()),
            ChannelMethods.onStoriesLoaded() to mapOf("stories" to dartStory, "widgetId" to 7L),
            ChannelMethods.onStoryIndexChanged() to mapOf("story" to json, "index" to 3),
        ), host.received)
    }

    @Test
    fun failedWidgetLoadReachesDartAsErrorEvent() {
        // Serves stories from the stub TSV file on a free port. The base-URL property points the
        // SDK at that server and is cleared afterwards.
        val server = StoriesServer.start(0, File("stubs/stories-server/stories.tsv").toPath())
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        try {
            // Creating view 1 for widget 8 also opens that view's own channel, named with the view
            // id. loadStories is called on that channel.
            val (_, channel) = host.createView(1, mapOf(ParamKeys.widgetIdKey to 8))
            host.call(ChannelMethods.loadStories, null, channel)
            host.settle { host.received.any { it.first == ChannelMethods.onErrorEvent() } }
        } finally {
            server.stop(0)
            System.clearProperty(Environment.BASE_URL_PROPERTY)
        }
        // Widget 8 gets HTTP 404 from the server. The error reaches Dart as one message naming the
        // error type, object type, widget id and cause.
        assertEquals(ChannelMethods.onErrorEvent() to mapOf("exceptionMessage" to
            "STORY_LOAD_FAILED, objectType: WIDGET, objectId: 8, message: Failed to load stories, error: HTTP 404"),
            host.received.firstOrNull { it.first == ChannelMethods.onErrorEvent() })
    }

    @Test
    fun completionReplyDecidesOpenOrIgnore() {
        val decided = mutableListOf<LaunchBehavior>()
        // completionReply is Dart's answer to onStoryCompletion: 0 gives OPEN_STORY_BY_DEFAULT and
        // 1 gives IGNORE_PRESENTING_STORY.
        host.completionReply = 0
        StorySdk.instance.storyListener!!.onStoryRequest(story) { decided += it }
        host.settle { decided.size == 1 }
        host.completionReply = 1
        StorySdk.instance.storyListener!!.onStoryRequest(story) { decided += it }
        host.settle { decided.size == 2 }

        // Each request first sends the story's JSON to Dart as onStoryCompletion.
        assertEquals(ChannelMethods.onStoryCompletion() to mapOf("story" to story.entity.toJson()), host.received[0])
        assertEquals(listOf(LaunchBehavior.OPEN_STORY_BY_DEFAULT, LaunchBehavior.IGNORE_PRESENTING_STORY), decided)
    }
}
