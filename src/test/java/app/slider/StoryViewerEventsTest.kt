/*
 * Drives the story viewer under Robolectric through the page script's JSON actions, touch
 * gestures, accessibility and ad configuration, then checks the outcome through pager state,
 * WebView shadows, database rows and a log of listener calls. setUp initializes the SDK through
 * the fixture before installing two listeners, so they sit on the initialized instance, and every
 * callback of interest appends a short string to calls. Each test opens an activity through the
 * fixture, sends actions or events, waits with settle for asynchronous work on the main looper or
 * in Room, and then asserts. Assertions compare whole lists, so any unexpected callback fails the
 * test.
 */
package app.slider

import android.content.Intent
import android.content.res.Configuration
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.net.Uri
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.viewpager2.widget.ViewPager2
import app.content.Story
import app.model.LaunchBehavior
import app.model.MuteState
import app.stories3.R
import app.stories3.SdkError
import app.stories3.StoryEventListener as SdkEventListener
import app.stories3.StoryEventsListener
import app.stories3.StorySdk
import app.support.ConfigKeys
import ads.AdsConfigEntity
import app.model.AdProvider
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The page script's actions, gestures and ads, as the viewer handles them. */
@RunWith(RobolectricTestRunner::class)
class StoryViewerEventsTest {
    /**
     * A fresh fixture and a fresh log for each test, since JUnit builds a new instance of the
     * class for every test method.
     */
    private val f = ViewerFixture()
    /**
     * Ordered log of listener calls such as "viewed 101 0"; tests compare it whole, so extra or
     * reordered calls fail.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        f.initSdk()
        // Clicks, errors and story requests are ignored here, so they never show up in calls;
        // opened, closed and viewed record the story id, and viewed also records the slide index.
        StorySdk.instance.storyListener = object : StoryEventsListener() {
            override fun onStoryOpened(story: Story) { calls += "opened ${story.entity.storyId}" }
            override fun onStoryClosed(story: Story) { calls += "closed ${story.entity.storyId}" }
            override fun onStoryViewed(story: Story, slideIndex: Int) { calls += "viewed ${story.entity.storyId} $slideIndex" }
            override fun onStoryClicked(story: Story, slideIndex: Int) {}
            override fun onError(error: SdkError) {}
            override fun onStoryRequest(story: Story, callback: (LaunchBehavior) -> Unit) {}
            override fun onCustomEvent(event: String, data: JSONObject) { calls += "custom $event" }
            override fun onTrackEvent(category: String, data: JSONObject) { calls += "track $category" }
        }
        // Records ad reporting: an error as its type and object id, and a story event as story id
        // and index, e.g. "event 900 1" in the ad test.
        StorySdk.instance.eventListener = object : SdkEventListener() {
            override fun onError(error: SdkError) { calls += "error ${error.type} ${error.objectId}" }
            override fun onStoryEvent(story: Story, index: Int) { calls += "event ${story.entity.storyId} $index" }
        }
    }

    /**
     * Opens the viewer at stories[index], by default with the fixture's bundle for that story, and
     * returns only once that page's fragment exists.
     */
    private fun open(index: Int, bundle: android.os.Bundle = f.bundle(f.stories[index])): ActivityController<StoryViewerActivity> =
        f.open(StoryViewerActivity::class.java, f.stories[index], bundle).also { c -> f.settle { page(c, index) != null } }

    /**
     * StoryViewerActivity hosts exactly one fragment, the viewer; single throws if there are none
     * or several.
     */
    private fun viewer(c: ActivityController<StoryViewerActivity>) =
        c.get().supportFragmentManager.fragments.single() as StoryViewer

    /**
     * Finds the page fragment for index in either host: StoryViewerActivity nests pages under the
     * viewer's child manager, while SliderActivity keeps them in its own manager. Returns null
     * until the page is created.
     */
    private fun page(c: ActivityController<*>, index: Int): StoryPageFragment? {
        // The unchecked cast only runs after the safe cast has shown that the activity is a
        // StoryViewerActivity.
        val fm = (c.get() as? StoryViewerActivity)?.let { viewer(@Suppress("UNCHECKED_CAST") (c as ActivityController<StoryViewerActivity>)).childFragmentManager }
            ?: (c.get() as SliderActivity).supportFragmentManager
        // Pages are looked up by the tag "f" plus the index, which is the tag ViewPager2's
        // FragmentStateAdapter gives a page whose item id equals its position.
        return fm.findFragmentByTag("f$index") as? StoryPageFragment
    }

    private fun pager(c: ActivityController<*>): ViewPager2 = c.get().findViewById(R.id.pager)

    /** Sends [json] as the page script does and waits for [done]. */
    private fun send(c: ActivityController<StoryViewerActivity>, json: String, done: () -> Boolean = { true }) {
        // Calls the same bridge method the page script calls, so the action takes the same path as
        // one sent from the page.
        viewer(c).getJavaScriptInterface().executeAction(json)
        // Settles even with the default done, so work the action posts to the main looper has run
        // before the test asserts.
        f.settle(done)
    }

    /**
     * Only the last evaluated script is kept, so assertions see just the most recent command sent
     * to the page.
     */
    private fun js(c: ActivityController<*>, index: Int) = shadowOf(page(c, index)!!.webView).lastEvaluatedJavascript

    /**
     * Reads storyId values straight from a table through Room's open helper, in cursor order; use
     * closes the cursor even when the read throws.
     */
    private fun rows(table: String): List<Long> =
        StorySdk.instance.database.openHelper.readableDatabase.query("SELECT storyId FROM $table").use { cursor ->
            List(cursor.count) { cursor.moveToPosition(it); cursor.getLong(0) }
        }

    @Test
    fun slideOpenSavesTheSlideForTheNextOpening() {
        val c = open(0)
        // Slide 2 is saved for story 101 while the viewer is open.
        send(c, """{"action":"STORY_SLIDE_OPEN","data":{"current":2}}""")
        // Destroying the activity before reopening makes the second opening start from stored
        // state rather than from the live viewer.
        c.pause().stop().destroy()
        val again = open(0)
        // The saved slide comes back as a page parameter: url(101, "&page=2") places it between
        // the version and the tags.
        assertEquals(f.url(101, "&page=2"), shadowOf(page(again, 0)!!.webView).lastLoadedUrl)
    }

    @Test
    fun storyStartedAndSeenAreStoredAndReported() {
        val c = open(0)
        // The presentation row is written off the main thread, so the wait polls the table;
        // story_started also reaches onCustomEvent.
        send(c, """{"action":"STORY_ANALYTICS_EVENT","data":{"action":"story_started","story_id":101}}""") { rows("presentation").isNotEmpty() }
        // STORY_SEEN stores a seen row and calls onStoryViewed with slide 0; the wait covers both
        // the row and the callback.
        send(c, """{"action":"STORY_SEEN","story":101}""") { rows("seen").isNotEmpty() && "viewed 101 0" in calls }
        assertEquals(listOf(101L), rows("presentation"))
        assertEquals(listOf(101L), rows("seen"))
        // The exact list shows that opening the viewer added nothing to calls.
        assertEquals(listOf("custom story_started", "viewed 101 0"), calls)
    }

    @Test
    fun nextAndPreviousMoveThePager() {
        val c = open(1)
        send(c, """{"action":"OPEN_NEXT_STORY"}""")
        assertEquals(2, pager(c).currentItem)
        // From index 1, next went to 2; these two previous actions step back through 1 to 0.
        send(c, """{"action":"OPEN_PREV_STORY"}""")
        send(c, """{"action":"OPEN_PREV_STORY"}""")
        assertEquals(0, pager(c).currentItem)
        // Moving within the pager, even back to the first story, keeps the screen open.
        assertFalse(c.get().isFinishing)
    }

    @Test
    fun storyClosedClosesTheScreenAndTellsTheListener() {
        val c = open(0)
        send(c, """{"action":"STORY_CLOSED","widget":7,"story":101}""") { c.get().isFinishing }
        assertTrue(c.get().isFinishing)
        // After STORY_CLOSED the listener log is expected to hold exactly "opened 101", with no
        // closed entry.
        assertEquals(listOf("opened 101"), calls)
    }

    @Test
    fun customActionsAndTrackingReachTheirListeners() {
        val c = open(0)
        // A STORY_ACTION of type CTA reaches onTrackEvent with the type as its category.
        send(c, """{"action":"STORY_ACTION","data":{"type":"CTA"}}""") { calls.isNotEmpty() }
        assertEquals(listOf("track CTA"), calls)
        // trackEvent on the app side is forwarded to the open page as a script call, with the
        // strings quoted and the number written as 2.0.
        StorySdk.instance.trackEvent("cart", "add", 2.0)
        assertEquals("window.cytezo.helpers.trackEvent(\"cart\",\"add\",2.0)", js(c, 0))
    }

    @Test
    fun shareOpensAChooserAndReportsTheStoryClosed() {
        val c = open(0)
        // A share with a url starts a chooser that wraps a text intent carrying that url, and
        // reports onStoryClosed for story 101.
        send(c, """{"action":"STORY_ACTION","data":{"type":"SHARE_STORY","data":{"url":"http://x/s","id":101}}}""") { calls.isNotEmpty() }
        // Robolectric records started activities on the application shadow, and
        // nextStartedActivity takes the oldest of them.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://x/s", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("closed 101"), calls)
    }

    @Test
    fun actionsMissingAFieldCrashNothingAndAShareWithoutUrlIsTracked() {
        val crashes = mutableListOf<Throwable>()
        // Collects exceptions thrown on the test thread, where Robolectric runs the main looper,
        // instead of letting them end the test early.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val c = open(0)
        // Actions with an empty data object, lacking the fields each action type reads.
        send(c, """{"action":"STORY_ACTION","data":{}}""")
        send(c, """{"action":"PREVENT_SWIPE_ACTION","data":{}}""")
        // A share without a url is still tracked as SHARE_STORY, and no closed entry follows.
        send(c, """{"action":"STORY_ACTION","data":{"type":"SHARE_STORY","data":{"id":101}}}""") { calls.isNotEmpty() }
        // The handler is reset before the assertions, so a failing assertion doesn't leave it
        // installed for later tests.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(listOf("track SHARE_STORY"), calls)
    }

    @Test
    fun linksOpenInTheInAppBrowserWhenAsked() {
        // The link behaviour is set in the bundle, so only this opening routes links to the in-app
        // browser.
        val bundle = f.bundle(f.stories[0]).apply { putString(ConfigKeys.urlPresentationBehaviourKey(), "IN_APP_BROWSER") }
        val c = open(0, bundle)
        val web = page(c, 0)!!.webView
        // A hand-built main-frame GET request with a user gesture, passed straight to the WebView
        // client.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://shop.example/item")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView doesn't load the link itself; WebViewActivity is started instead,
        // with the url in extra_url.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals("https://shop.example/item", started.getStringExtra("extra_url"))
    }

    @Test
    fun muteStateAndStorageRepliesReachThePage() {
        val c = open(0)
        // STORY_MUTED sets the adapter's audio control to MUTED, and the wait polls that state.
        send(c, """{"action":"STORY_MUTED"}""") { viewer(c).sliderAdapter.audioControl.state == MuteState.MUTED }
        assertEquals(MuteState.MUTED, viewer(c).sliderAdapter.audioControl.state)
        // Storage round trip: the value stored under k comes back through passStorageValue with
        // the key, the value and the requesting story id.
        send(c, """{"action":"STORAGE_SET","data":{"key":"k","value":"v"}}""")
        send(c, """{"action":"STORAGE_GET","data":{"key":"k","storyId":101}}""")
        assertEquals("window.cytezo.helpers.passStorageValue(\"k\",\"v\",101)", js(c, 0))
    }

    @Test
    fun dragPausesAndReleaseResumesOrClosesPastTheThreshold() {
        val c = open(0)
        val web = page(c, 0)!!.webView
        // Touches go to the page's WebView at x 100 with y in pixels, and all events share time 0.
        fun touch(action: Int, y: Float) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        // A 200 px drag down pauses the story and locks the pager against swiping.
        touch(MotionEvent.ACTION_MOVE, 300f)
        assertEquals("window.cytezo.helpers.pauseStory()", js(c, 0))
        assertFalse(pager(c).isUserInputEnabled)
        // Releasing at 200 px resumes the story and unlocks the pager. The screen stays open, so
        // the close threshold lies beyond 200 px.
        touch(MotionEvent.ACTION_UP, 300f)
        f.settle { js(c, 0) == "window.cytezo.helpers.resumeStoryAndShowControls()" }
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls()", js(c, 0))
        assertTrue(pager(c).isUserInputEnabled)
        assertFalse(c.get().isFinishing)

        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 300f)
        touch(MotionEvent.ACTION_MOVE, 600f)
        // Released after 500 px, the drag closes the screen with no settle needed, so the
        // threshold is between 200 and 500 px.
        touch(MotionEvent.ACTION_UP, 600f)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun aJitteryTapOrACancelledDragResumesTheStory() {
        val c = open(0)
        val web = page(c, 0)!!.webView
        fun touch(action: Int, x: Float, y: Float) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Two jitters of 2 px, one along each axis: each move pauses the story and each release
        // resumes it.
        for ((x, y) in listOf(100f to 102f, 102f to 100f)) {
            touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            touch(MotionEvent.ACTION_MOVE, x, y)
            assertEquals("window.cytezo.helpers.pauseStory()", js(c, 0))
            touch(MotionEvent.ACTION_UP, x, y)
            assertEquals("window.cytezo.helpers.resumeStoryAndShowControls()", js(c, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f, 300f)
        assertEquals("window.cytezo.helpers.pauseStory()", js(c, 0))
        // A cancelled 200 px drag resumes the story like a release does and gives swiping back to
        // the pager.
        touch(MotionEvent.ACTION_CANCEL, 100f, 300f)
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls()", js(c, 0))
        assertTrue(pager(c).isUserInputEnabled)
    }

    @Test
    fun shortsDragDownIsTheHandlersOwnAndClosesPastTheThreshold() {
        // The SHORTS experience type turns the pager vertical, so vertical drags meet the pager's
        // own swipe direction.
        val bundle = f.bundle(f.stories[0]).apply { putString("experience_type", "SHORTS") }
        val c = open(0, bundle)
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager(c).orientation)
        val web = page(c, 0)!!.webView
        fun touch(action: Int, y: Float) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 300f)
        // Coming back to within 1 px of the start before release resumes the story without
        // closing.
        touch(MotionEvent.ACTION_MOVE, 101f)
        touch(MotionEvent.ACTION_UP, 101f)
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls()", js(c, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        // dispatchTouchEvent returns true: the drag handler consumes the downward move instead of
        // leaving it to the vertical pager.
        assertTrue(touch(MotionEvent.ACTION_MOVE, 300f))
        assertEquals("window.cytezo.helpers.pauseStory()", js(c, 0))
        touch(MotionEvent.ACTION_MOVE, 700f)
        // Released 600 px down, past the threshold, so the screen finishes.
        touch(MotionEvent.ACTION_UP, 700f)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun accessibilityClickIsLabelledAndClosesTheScreen() {
        val c = open(0)
        val web = page(c, 0)!!.webView
        val info = AccessibilityNodeInfoCompat.obtain()
        ViewCompat.getAccessibilityDelegate(web)!!.onInitializeAccessibilityNodeInfo(web, info)
        // The page's accessibility click action is labelled Close, and performing it finishes the
        // activity.
        assertEquals("Close", info.actionList.single { it.id == AccessibilityNodeInfoCompat.ACTION_CLICK }.label)
        assertTrue(ViewCompat.performAccessibilityAction(web, AccessibilityNodeInfoCompat.ACTION_CLICK, null))
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun adPagesGoWhereTheConfigPlacesThemAndReportBack() {
        runBlocking {
            // Stores the ads config for widget 7 before opening, so it is in the database when the
            // viewer opens.
            StorySdk.instance.database.getStoryCacheDao().insertAdsConfig(
                AdsConfigEntity(7, AdProvider.CUSTOM, 1, 2, 2, true, "Ad", "#000", "#fff", true, 5, 12, "")
            )
        }
        // Three ads, and only 900 has a video.
        val ads = arrayOf(customAd(900, video = "http://ad/900.mp4"), customAd(901), customAd(902))
        val bundle = f.bundle(f.stories[0]).apply { putParcelableArray(ConfigKeys.customAdsKey(), ads) }
        val c = open(0, bundle)
        // Ad pages arrive after opening, so the wait is for five items: three stories and two ads.
        f.settle { pager(c).adapter?.itemCount == 5 }
        // With this config, 900 follows the first story and 901 the second, and the third ad is
        // left out.
        assertEquals(listOf(101L, 900L, 102L, 901L, 103L), viewer(c).sliderAdapter.stories.map { it.entity.storyId })
        val config = viewer(c).sliderAdapter.adsSettings!!.toEncodedJson()
        f.settle { page(c, 1) != null }
        // A video ad's page loads the video url with platform, version, tags and the adapter's
        // encoded ads settings appended.
        assertEquals("http://ad/900.mp4?platform=android&version=2.4.5&tags=news&ads-config=$config", shadowOf(page(c, 1)!!.webView).lastLoadedUrl)
        // An image ad keeps the advertiser as its name, its link as its deeplink and its image as
        // its url.
        assertEquals("Advertiser" to "http://ad", viewer(c).sliderAdapter.stories[3].entity.run { name to deeplink })
        assertEquals("http://ad/901.png", viewer(c).sliderAdapter.stories[3].entity.url)

        // Moves to the ad page and waits until the viewer's own index follows, so the next actions
        // apply to ad 900.
        pager(c).setCurrentItem(1, false)
        f.settle { viewer(c).currentIndex.get() == 1 }
        send(c, """{"action":"AD_LOADED"}""") { calls.isNotEmpty() }
        // AD_LOADED reported a story event for 900 at index 1; AD_FAILED reports AD_LOAD_FAILED
        // for 900 and moves the pager on to page 2.
        send(c, """{"action":"AD_FAILED"}""") { pager(c).currentItem == 2 }
        assertEquals(listOf("event 900 1", "error AD_LOAD_FAILED 900"), calls)
        assertEquals(2, pager(c).currentItem)
    }

    /**
     * Builds a custom ad whose image url is derived from id, as the assertion for 901 expects.
     */
    private fun customAd(id: Long, video: String? = null) = com.calbedex.android_sdk.db.relation.CustomAd(
        id, "Advertiser", app.model.MediaKind.values().first(), video, "http://ad/$id.png", null, "http://ad", "Go", false, 5.0
    )

    @Test
    fun sliderActivityShowsTheSameBundleAndHandlesTheSameEvents() {
        // Opened at the second story with the default bundle, SliderActivity shows the same three
        // pages, at index 1.
        val c = f.open(SliderActivity::class.java, f.stories[1])
        f.settle { page(c, 1) != null }
        assertEquals(3, pager(c).adapter!!.itemCount)
        assertEquals(1, pager(c).currentItem)
        assertEquals(f.url(102), shadowOf(page(c, 1)!!.webView).lastLoadedUrl)
        // A landscape change rebuilds the activity, and the same page must come back with the same
        // url loaded.
        c.configurationChange(Configuration(c.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).visible()
        f.settle { pager(c).adapter?.itemCount == 3 }
        assertEquals(f.url(102), shadowOf(page(c, 1)!!.webView).lastLoadedUrl)
        // The activity's own script bridge handles OPEN_NEXT_STORY the same way the viewer's does.
        c.get().cytezoJavaScriptInterface.executeAction("""{"action":"OPEN_NEXT_STORY"}""")
        f.settle { pager(c).currentItem == 2 }
        assertEquals(2, pager(c).currentItem)
    }

    @Test
    fun sliderActivityWithoutTheSdkCloses() {
        // Clears the SDK singleton by reflection, so the activity finds no SDK and finishes during
        // create.
        StorySdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val c = Robolectric.buildActivity(SliderActivity::class.java).create()
        assertTrue(c.get().isFinishing)
        c.destroy()
        // Reinitializes so that later tests in this process find an SDK.
        f.initSdk()
    }
}
