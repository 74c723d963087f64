/*
 * Checks StoriesView as a host app uses it, inside a Robolectric Activity, against a local
 * StoriesServer serving a temporary copy of the stub data. Setup starts the server on a free port
 * and points Environment's base URL property at it. It then initialises StorySdk and clears both
 * the cached stories and the story listener. show adds a view for widget 7, loads it and waits
 * until items appear or the list is hidden. Tests then edit the served data, stop or restart the
 * server, tap items, and check the viewer intent, colours, layout managers and accessibility
 * arrows.
 */
package app.stories2

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.ComponentName
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.content.Story
import app.model.LaunchBehavior
import app.model.LookupResult
import app.model.StoryAdjustment
import app.stories3.Environment
import app.stories3.PagerListener
import app.stories3.SdkError
import app.stories3.StoryEventsListener
import app.stories3.StorySdk
import app.stories3.ViewIds
import app.support.ConfigKeys
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.AsymmetricGridLayoutManager
import com.calbedex.android_sdk.ui.view.StoryItem
import com.sun.net.httpserver.HttpServer
import config.StoriesFilterConfig
import example.StoriesWidgetExample.Companion.waitUntil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StoriesViewTest {
    private val data = File.createTempFile("stories", ".tsv")
    private var server: HttpServer? = null
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        File("stubs/stories-server/stories.tsv").copyTo(data, overwrite = true)
        // The thumbnail is copied beside the temporary data file, so every item's image can be
        // loaded.
        File("stubs/stories-server/thumbnail.png").copyTo(data.resolveSibling("thumbnail.png"), overwrite = true)
        startServer(0)
        StorySdk.initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-account", Environment.EU)
        clearCache()
        StorySdk.instance.storyListener = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty(Environment.BASE_URL_PROPERTY)
        data.delete()
    }

    /**
     * Clears the stored stories and the "calbedex_me_" preference keys, so the next load fetches
     * again. commit writes synchronously, so the keys are gone before the next load starts.
     */
    private fun clearCache() {
        runBlocking { withContext(Dispatchers.IO) { StorySdk.instance.database.clearAllTables() } }
        val prefs = StorySdk.instance.preferences
        prefs.all.keys.filter { it.startsWith("calbedex_me_") }.forEach { prefs.edit().remove(it).commit() }
    }

    /**
     * Port 0 picks a free port. Passing a saved port starts the server again at the address the
     * base URL already names.
     */
    private fun startServer(port: Int) {
        server = StoriesServer.start(port, data.toPath())
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}/")
    }

    /**
     * A plain text replacement over the whole served file. It silently does nothing if from is not
     * found.
     */
    private fun editData(from: String, to: String) = data.writeText(data.readText().replace(from, to))

    /** The host's part: a StoriesView for widget 7 in the activity, loaded. */
    private fun show(configure: StoriesView.() -> Unit = {}): StoriesView {
        val view = StoriesView(activity).apply { widgetId = 7 }
        view.configure()
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        view.loadStories()
        // A failed load hides the list instead of filling it, so either outcome ends the wait.
        waitUntil { recycler(view).childCount > 0 || !recycler(view).isShown }
        return view
    }

    private fun recycler(view: StoriesView) = view.findViewById<RecyclerView>(ViewIds.recycler)

    private fun items(view: StoriesView) =
        (0 until recycler(view).childCount).map { recycler(view).getChildAt(it) as StoryItem }

    /**
     * A down and an up at the same point on the circle image make one click.
     */
    private fun tap(item: StoryItem) {
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            item.circleImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0))
        }
    }

    /**
     * Waits for the activity to be started, then takes its intent off Robolectric's queue, so a
     * later call sees only later starts.
     */
    private fun startedActivity(): Intent? {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsTheStandInStoriesWithTitlesPinnedFirstAndSeenLastAndGrey() {
        runBlocking { app.stories.StoriesRepository(7, null, StorySdk.instance.database).saveSeenEvent(ads.SeenEntity(101)) }

        val view = show()

        assertEquals("Top stories", view.findViewById<TextView>(ViewIds.tvTitle).text)
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.progressBar).visibility)
        // Pinned "Second" leads and seen "First" is last.
        assertEquals(listOf("Second", "Third", "First"), items(view).map { it.titleView.text.toString() })
        val seen = items(view).last()
        // A seen item's content description ends with "seen" and its title turns grey, #9E9E9E.
        assertTrue(seen.contentDescription.endsWith("seen"))
        assertEquals(Color.parseColor("#9E9E9E"), seen.titleView.currentTextColor)
        assertFalse(items(view).first().contentDescription.endsWith("seen"))

        // Marking 102 seen moves it to the end, so the wait ends once "Second" is last.
        view.markAsSeen(ads.SeenEntity(102))
        waitUntil { items(view).last().titleView.text == "Second" }
        assertEquals(listOf("Third", "First", "Second"), items(view).map { it.titleView.text.toString() })
    }

    @Test
    fun eachThumbnailIsLoadedThroughTheImageLoader() {
        val view = show()
        waitUntil { items(view).all { it.circleImageView.drawable != null } }

        assertTrue(items(view).all { it.circleImageView.drawable != null })
        val cache = app.support.ImageLoader.instance.memoryCache
        // The memory cache's size equals the summed byte counts of its bitmaps, so the cache is
        // sized in bytes.
        assertEquals(cache.snapshot().values.sumOf { it.byteCount }, cache.size())
    }

    @Test
    fun withTalkBackOnTheCarouselShowsArrowsThatScrollIt() {
        // Listing the TalkBack service as enabled makes the view treat accessibility as on and
        // show its scroll arrows.
        val talkBack = AccessibilityServiceInfo().apply {
            setComponentName(ComponentName("com.google.android.marvin.talkback", "com.google.android.marvin.talkback.TalkBackService"))
        }
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(talkBack))
        (104..105).forEach { data.appendText("story\t7\tsport\t{\"id\":$it,\"name\":\"S$it\",\"updatedAt\":1704067200000}\n") }
        val view = show()
        val left = view.findViewById<View>(ViewIds.leftArrowContainer)
        val right = view.findViewById<View>(ViewIds.rightArrowContainer)
        waitUntil { right.isShown }
        // At the start only the right arrow shows. Scrolling right by one arrow click then reveals
        // the left one.
        assertFalse(left.isShown)

        view.findViewById<View>(ViewIds.rightArrowButton)
            .performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        waitUntil { left.isShown }

        assertTrue(recycler(view).computeHorizontalScrollOffset() > 0)
        assertTrue(left.isShown)
    }

    @Test
    fun theWidgetReportsItsSizeToTheHostsListeners() {
        val sizes = mutableListOf<Int>()
        val selected = mutableListOf<Int>()
        val view = show {
            onSizeChangedCallback = { _, h -> sizes.add(h) }
            sizeListener = object : PagerListener() {
                override fun onPageScrolled(position: Int, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) { selected.add(position) }
            }
        }
        // Waits until the last reported height equals the laid-out height, since earlier callbacks
        // may report sizes from before layout.
        waitUntil { sizes.lastOrNull() == view.height }

        assertEquals(view.height, sizes.last())
        assertTrue(view.height > 50)
        assertTrue(selected.single() > 0)
    }

    @Test
    fun aFailedLoadShowsTheErrorTextAndATapOnItLoadsAgain() {
        // The port is kept so the server can come back at the address the SDK already uses.
        val port = server!!.address.port
        server!!.stop(0)

        val view = show()
        val error = view.findViewById<TextView>(ViewIds.tvErrorMsg)
        // After a failed load the list is INVISIBLE and the error text is shown in its place.
        assertEquals(View.INVISIBLE, recycler(view).visibility)
        assertTrue(error.isShown)

        startServer(port)
        // A click on the error text starts a new load, which now reaches the restarted server.
        error.performClick()
        waitUntil { items(view).size == 3 }

        assertEquals(View.VISIBLE, recycler(view).visibility)
        assertEquals(3, items(view).size)
    }

    @Test
    fun aWidgetAttachedAgainAfterADetachLoadsAgain() {
        val view = show()
        val parent = view.parent as FrameLayout
        parent.removeView(view)
        editData("\"name\":\"First\"", "\"name\":\"Renamed\"")
        clearCache()
        // After reattaching, loadStories must fetch again. With the cache cleared, the renamed
        // story can only come from the server.
        parent.addView(view)
        view.loadStories()
        waitUntil { items(view).any { it.titleView.text == "Renamed" } }

        assertTrue(items(view).any { it.titleView.text == "Renamed" })
    }

    @Test
    fun aTapStartsTheViewerWithTheStoryAndTheFilterConfigUnderTheKeyTheViewerReads() {
        val config = StoriesFilterConfig.Builder().tags(listOf("news")).build()
        val view = show { this.config = config }
        // The tag filter leaves only "Second" and "First".
        assertEquals(listOf("Second", "First"), items(view).map { it.titleView.text.toString() })

        tap(items(view)[1])

        val intent = startedActivity()!!
        assertEquals(StoryViewerActivity::class.java.name, intent.component!!.className)
        // The viewer is started with the exclude-from-recents flag set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS != 0)
        // Everything the viewer needs is in one bundle under ConfigKeys.dataKey(): widget id,
        // story id 101 for the tapped "First", its index 1, the query string built from the
        // config, and the config itself.
        val bundle = intent.getBundleExtra(ConfigKeys.dataKey())!!
        assertEquals(7L, bundle.getLong(ConfigKeys.widgetIdKey()))
        assertEquals(101L, bundle.getLong("id"))
        assertEquals(1, bundle.getInt(ConfigKeys.indexKey()))
        assertEquals("tags=news", bundle.getString(ConfigKeys.queryParamsKey()))
        val sent = bundle.getParcelable<StoriesFilterConfig>(ConfigKeys.widgetConfigKey())!!
        assertEquals(listOf("news"), sent.tags)
    }

    @Test
    fun aDeepLinkStoryAsksTheHostAndWhenIgnoredIsStoredSeen() {
        // Adds a deeplink to the story with handle "third", which makes a tap ask the host first.
        editData("\"handle\":\"third\",", "\"handle\":\"third\",\"deeplink\":\"app://promo\",")
        val asked = mutableListOf<Long>()
        val viewed = mutableListOf<Long>()
        StorySdk.instance.storyListener = object : StoryEventsListener() {
            override fun onStoryRequest(story: Story, callback: (LaunchBehavior) -> Unit) {
                asked.add(story.entity.storyId)
                // The host answers IGNORE_PRESENTING_STORY. The viewer is then never started, the
                // story counts as viewed and is stored seen.
                callback(LaunchBehavior.IGNORE_PRESENTING_STORY)
            }

            override fun onStoryViewed(story: Story, slideIndex: Int) {
                viewed.add(story.entity.storyId)
            }

            override fun onStoryOpened(story: Story) {}
            override fun onStoryClosed(story: Story) {}
            override fun onStoryClicked(story: Story, slideIndex: Int) {}
            override fun onError(error: SdkError) {}
            override fun onCustomEvent(event: String, data: JSONObject) {}
            override fun onTrackEvent(category: String, data: JSONObject) {}
        }
        val view = show()

        tap(items(view).single { it.titleView.text == "Third" })
        waitUntil { viewed.isNotEmpty() }

        assertEquals(listOf(103L), asked)
        assertEquals(listOf(103L), viewed)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A fresh view reads the stored seen state, so "Third" is shown as seen there too.
        val again = show()
        assertTrue(items(again).single { it.titleView.text == "Third" }.contentDescription.endsWith("seen"))
    }

    @Test
    fun openByHandleIdAndIndexAnswerSuccessOrNotFound() {
        val view = show()
        val results = mutableListOf<LookupResult>()

        view.openStoryByHandle("third") { results.add(it) }
        // A found handle starts the viewer for that story. Only this first intent is checked, and
        // the later lookups just report their results.
        assertEquals(103L, startedActivity()!!.getBundleExtra(ConfigKeys.dataKey())!!.getLong("id"))
        view.openStoryById(101) { results.add(it) }
        view.openStoryByIndex(0) { results.add(it) }
        view.openStoryByHandle("none") { results.add(it) }
        view.openStoryById(999) { results.add(it) }
        // Index 3 is out of range for the three stories, so, like the unknown handle and id, it
        // answers NOT_FOUND.
        view.openStoryByIndex(3) { results.add(it) }

        assertEquals(List(3) { LookupResult.SUCCESS } + List(3) { LookupResult.NOT_FOUND }, results)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aThemeSetterChangesTheCardAndTheWidgetTypeChoosesCarouselOrGrid() {
        val carousel = show { setWidgetBackgroundColor(Color.YELLOW) }
        val card = carousel.findViewById<CardView>(ViewIds.mcvRoot).background as GradientDrawable
        assertEquals(Color.YELLOW, card.color!!.defaultColor)
        val pixels = Bitmap.createBitmap(carousel.width, carousel.height, Bitmap.Config.ARGB_8888)
        carousel.draw(Canvas(pixels))
        val stories = Rect(0, 0, recycler(carousel).width, recycler(carousel).height)
        carousel.offsetDescendantRectToMyCoords(recycler(carousel), stories)
        // A pixel just inside the right edge of the stories area is yellow, so the card's colour
        // shows behind the list.
        assertEquals(Color.YELLOW, pixels.getPixel(stories.right - 2, stories.centerY()))
        assertEquals(LinearLayoutManager.HORIZONTAL, (recycler(carousel).layoutManager as LinearLayoutManager).orientation)

        // Switching the widget type to grid with two columns, then clearing the cache, makes the
        // next view build a two-span grid.
        editData("\"type\":\"carousel\"", "\"type\":\"grid\",\"gridColumnsCount\":2")
        clearCache()
        val grid = show()
        assertEquals(2, (recycler(grid).layoutManager as GridLayoutManager).spanCount)

        // AdjustFirstStoryHeight(2f) selects the asymmetric grid. The first item becomes taller
        // and its image wider, while the other items keep equal heights.
        val enlarged = show { setGridCollectionViewBehavior(StoryAdjustment.AdjustFirstStoryHeight(2f)) }
        assertTrue(recycler(enlarged).layoutManager is AsymmetricGridLayoutManager)
        assertTrue(items(enlarged)[0].height > items(enlarged)[2].height)
        assertEquals(items(enlarged)[1].height, items(enlarged)[2].height)
        assertTrue(items(enlarged)[0].circleImageView.width > items(enlarged)[1].circleImageView.width)
    }
}
