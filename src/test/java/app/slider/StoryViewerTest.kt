package app.slider

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import androidx.viewpager2.widget.ViewPager2
import app.content.Story
import app.model.ResumeMode
import app.model.RestartPolicy
import app.model.StoryFilter
import app.model.Visibility
import app.stories3.Environment
import app.stories3.R
import app.stories3.StorySdk
import app.support.ConfigKeys
import com.calbedex.android_sdk.network.model.CustomAdItem
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import config.StoriesFilterConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mapper.StoriesMapper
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
class StoryViewerTest {
    private val widgetId = 7L
    private val config = StoriesFilterConfig.Builder().tags(listOf("news")).build()
    private val stories = listOf(101L, 102L, 103L).map { id ->
        Story(
            StoriesMapper(widgetId, "", StoryFilter.ALL.value)
                .map(CustomAdItem(JSONObject().put("id", id).put("url", "http://127.0.0.1/stories/7/s$id")))
        )
    }

    @Before
    fun setUp(): Unit = runBlocking {
        StorySdk.initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-account", Environment.EU)
        withContext(Dispatchers.IO) { StorySdk.instance.database.clearAllTables() }
        StorySdk.instance.preferences.edit().clear().commit()
    }

    /** What StoriesView.buildStoryBundle and launchViewer put together for a tap on [story]. */
    private fun open(story: Story): ActivityController<StoryViewerActivity> {
        val bundle = Bundle().apply {
            putLong(ConfigKeys.widgetIdKey(), widgetId)
            putLong("id", story.entity.storyId)
            putInt(ConfigKeys.indexKey(), stories.indexOf(story))
            putLongArray(ConfigKeys.storiesKey(), stories.map { it.entity.storyId }.toLongArray())
            putBoolean("item_mark_as_seen", true)
            putString(ConfigKeys.queryParamsKey(), config.toQueryParams())
            putBoolean(ConfigKeys.audioUnmuteOnOutputKey(), true)
            putParcelable(ConfigKeys.widgetConfigKey(), config)
        }
        StoryRegistry.getInstance().stories = ArrayList(stories)
        StoryResumeStore.getInstance().startStory(widgetId, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), StoryViewerActivity::class.java)
            .putExtra(ConfigKeys.dataKey(), bundle)
        val controller = Robolectric.buildActivity(StoryViewerActivity::class.java, intent).setup()
        settle { pager(controller).adapter?.itemCount == stories.size }
        return controller
    }

    /** Runs the main looper until [done], letting Room's background queries finish. */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun viewer(c: ActivityController<StoryViewerActivity>) =
        c.get().supportFragmentManager.fragments.single() as StoryViewer

    private fun pager(c: ActivityController<StoryViewerActivity>): ViewPager2 =
        c.get().findViewById(R.id.pager)

    private fun page(c: ActivityController<StoryViewerActivity>, index: Int): StoryPageFragment {
        settle { viewer(c).childFragmentManager.findFragmentByTag("f$index") != null }
        return viewer(c).childFragmentManager.findFragmentByTag("f$index") as StoryPageFragment
    }

    @Test
    fun opensAtTheTappedStoryWithOnePagePerStory() {
        val c = open(stories[1])
        assertEquals(3, pager(c).adapter!!.itemCount)
        assertEquals(1, pager(c).currentItem)
        assertEquals(
            "http://127.0.0.1/stories/7/s102?platform=android&version=2.4.5&tags=news",
            shadowOf(page(c, 1).webView).lastLoadedUrl
        )
    }

    @Test
    fun swipeMovesToTheNextStory() {
        val c = open(stories[0])
        val pager = pager(c)
        pager.beginFakeDrag()
        repeat(10) { pager.fakeDragBy(-pager.width / 10f) }
        pager.endFakeDrag()
        settle { pager.currentItem == 1 && viewer(c).currentIndex.get() == 1 }
        assertEquals(1, viewer(c).currentIndex.get())
        assertEquals(
            "http://127.0.0.1/stories/7/s102?platform=android&version=2.4.5&tags=news",
            shadowOf(page(c, 1).webView).lastLoadedUrl
        )
    }

    @Test
    fun leavingTheLastStoryClosesTheScreen() {
        val c = open(stories[2])
        viewer(c).getJavaScriptInterface().executeAction("""{"action":"OPEN_NEXT_STORY"}""")
        settle { c.get().isFinishing }
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun escapeClosesTheScreen() {
        val c = open(stories[0])
        c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun resumePoliciesGiveThePageTheyPromise() {
        val store = StoryResumeStore.getInstance()
        store.startStory(1L, RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        store.saveSlide(42L, 3)
        store.startStory(1L, RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        assertEquals("page=3", store.getPageParam(42L))

        store.startStory(2L, RestartPolicy.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", store.getPageParam(42L))
        store.saveSlide(42L, 4)
        assertEquals("page=4", store.getPageParam(42L))
        store.startStory(2L, RestartPolicy.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", store.getPageParam(42L))

        store.startStory(3L, RestartPolicy.RESTART_STORIES_ON_APP_LAUNCH)
        assertEquals("page=1", store.getPageParam(42L))
        store.saveSlide(42L, 5)
        store.startStory(3L, RestartPolicy.RESTART_STORIES_ON_APP_LAUNCH)
        assertEquals("page=5", store.getPageParam(42L))
    }

    @Test
    fun playbackControllerReachesTheOpenViewerAndIsClearedOnClose() {
        val c = open(stories[0])
        val web = shadowOf(page(c, 0).webView)
        val controller = StorySdk.instance.playbackController

        controller.setControlsVisibility(Visibility.HIDDEN)
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", web.lastEvaluatedJavascript)
        controller.setPlaybackMode(ResumeMode.FROM_BEGINNING)
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls(true)", web.lastEvaluatedJavascript)

        controller.play()
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
        assertNull(StorySdk.instance.pendingPlaybackController)
    }
}
