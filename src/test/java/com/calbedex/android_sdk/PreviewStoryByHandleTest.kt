/*
 * Drives the launcher that previews one story by its handle, end to end under Robolectric. Each
 * test forgets the SDK through reflection, initialises it again and empties its database. open
 * launches the preview from a host activity, adds dynamic data to the recorded intent and starts
 * the handler screen from that intent. The screen's web view records the URL it loaded and the
 * JavaScript it ran. The bridge registered on the web view lets a test send actions the way the
 * page would.
 */
package com.calbedex.android_sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.content.Story
import app.model.CyteZoDynamicData
import app.model.LaunchBehavior
import app.model.Visibility
import app.slider.StoryJavaScriptBridge
import app.stories3.Environment
import app.stories3.R
import app.stories3.SdkError
import app.stories3.StoryEventsListener
import app.stories3.StorySdk
import app.support.ConfigKeys
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import config.StoriesFilterConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PreviewStoryByHandleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val config = StoriesFilterConfig.Builder().tags(listOf("news")).build()
    private val dynamicData = arrayListOf(CyteZoDynamicData("quiz", JSONObject().put("score", 3)))

    /** Each test starts from an SDK that was never initialised. */
    private fun forgetSdk() =
        StorySdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp(): Unit = runBlocking {
        forgetSdk()
        StorySdk.initialize(app, "demo-key", "7", Environment.EU)
        // The tables are cleared off the main thread, where Room does not allow this call.
        withContext(Dispatchers.IO) { StorySdk.instance.database.clearAllTables() }
    }

    /** The host app's screen the preview is launched from. */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Launches the preview of [handle] and opens the screen from the intent it started. */
    private fun open(handle: String): ActivityController<CyteZoHandlerActivity> {
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, handle, config)
        // The dynamic data is added to the launcher's intent before the screen is built, and it
        // then shows up in the loaded URL's dynamic-data parameter.
        val intent: Intent = shadowOf(host).nextStartedActivity
            .putParcelableArrayListExtra(ConfigKeys.dynamicDataKey(), dynamicData)
        return Robolectric.buildActivity(CyteZoHandlerActivity::class.java, intent).setup()
    }

    private fun web(c: ActivityController<CyteZoHandlerActivity>) =
        shadowOf(c.get().findViewById<CytezoWebView>(R.id.webView))

    private fun bridge(c: ActivityController<CyteZoHandlerActivity>) =
        web(c).getJavascriptInterface(CytezoWebView.JS_INTERFACE_NAME) as StoryJavaScriptBridge

    /**
     * Runs the main looper until done is true, as FlutterHost.settle does.
     */
    private fun settle(done: () -> Boolean) = example.StoriesWidgetExample.waitUntil(done)

    @Test
    fun notInitialisedLaunchesNothing() {
        forgetSdk()
        // Without an instance, the launcher starts nothing, and a handler screen opened directly
        // finishes at once.
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, "summer-sale", config)
        assertNull(shadowOf(host).nextStartedActivity)
        val screen = Robolectric.buildActivity(CyteZoHandlerActivity::class.java).create()
        assertTrue(screen.get().isFinishing)
        screen.destroy()
        // Later test classes in this sandbox find the SDK as they expect.
        StorySdk.initialize(app, "demo-key", "7", Environment.EU)
    }

    @Test
    fun tutorialOnTheFirstLaunchAndTheSavedPageOnTheSecond() {
        // The URL is built from the base URL, stories, account 7 and the handle, followed by
        // platform and version. The dynamic data and tags come last.
        val base = "${StorySdk.instance.getBaseUrl()}stories/7/summer-sale?platform=android&version=2.4.5"
        val tail = "&dynamic-data=%7B%22quiz%22%3A%7B%22score%22%3A3%7D%7D&tags=news"

        val first = open("summer-sale")
        // On the first launch there is no saved page, so show_tutorial=true sits between the base
        // and the tail.
        assertEquals("$base&show_tutorial=true$tail", web(first).lastLoadedUrl)
        // Opening slide 3 is sent the way the page would send it. The idle runs what that posted
        // on the main looper, and the second launch then gets page=3 instead of the tutorial.
        bridge(first).executeAction("""{"action":"STORY_SLIDE_OPEN","data":{"current":3}}""")
        shadowOf(Looper.getMainLooper()).idle()
        first.pause().stop().destroy()

        assertEquals("$base&page=3$tail", web(open("summer-sale")).lastLoadedUrl)
    }

    @Test
    fun aSeenEventStoresTheRowAndTellsTheListener() {
        var viewed: Story? = null
        // This listener records only the viewed story.
        StorySdk.instance.storyListener = object : StoryEventsListener() {
            override fun onStoryOpened(story: Story) {}
            override fun onStoryClosed(story: Story) {}
            override fun onStoryViewed(story: Story, slideIndex: Int) { viewed = story }
            override fun onStoryClicked(story: Story, slideIndex: Int) {}
            override fun onError(error: SdkError) {}
            override fun onStoryRequest(story: Story, callback: (LaunchBehavior) -> Unit) {}
            override fun onCustomEvent(event: String, data: JSONObject) {}
            override fun onTrackEvent(category: String, data: JSONObject) {}
        }
        val c = open("summer-sale")

        // STORY_SEEN with story 42 both calls onStoryViewed and stores a row in the seen table.
        // settle waits for the listener rather than assuming it ran inside executeAction.
        bridge(c).executeAction("""{"action":"STORY_SEEN","story":42}""")
        settle { viewed != null }

        assertEquals(42L, viewed!!.entity.storyId)
        // The seen row is read with raw SQL and must hold story id 42.
        StorySdk.instance.database.query("SELECT storyId FROM seen", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(42L, it.getLong(0))
        }
    }

    @Test
    fun thePlaybackControllerPausesAndClosesTheScreen() {
        val c = open("summer-sale")
        val controller = StorySdk.instance.playbackController

        // The SDK's playback controller acts on the open screen. Hiding the controls evaluates the
        // page helper that pauses the story and hides them, and play() then finishes the screen.
        controller.setControlsVisibility(Visibility.HIDDEN)
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", web(c).lastEvaluatedJavascript)
        controller.play()
        assertTrue(c.get().isFinishing)
    }
}
