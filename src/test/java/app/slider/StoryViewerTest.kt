/*
 * Checks the story viewer as StoryViewerActivity hosts it: where it opens, what each page loads,
 * how it survives rotation and view rebuilds, swiping with the cube transform, closing past the
 * last story, the resume store's policies and the SDK's playback controller. Every opening goes
 * through the fixture and waits until the adapter holds one page per story before any page is
 * inspected.
 */
package app.slider

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.model.CyteZoDynamicData
import app.model.MuteState
import app.model.ResumeMode
import app.model.RestartPolicy
import app.model.Visibility
import app.stories3.R
import app.stories3.StorySdk
import app.content.Story
import app.support.ConfigKeys
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StoryViewerTest {
    private val f = ViewerFixture()
    private val stories = f.stories

    @Before
    fun setUp() = f.initSdk()

    /**
     * Waits until the adapter holds all three pages, so index lookups don't race page creation.
     */
    private fun open(story: Story, bundle: Bundle = f.bundle(story)): ActivityController<StoryViewerActivity> =
        f.open(StoryViewerActivity::class.java, story, bundle).also { c ->
            f.settle { pager(c).adapter?.itemCount == stories.size }
        }

    private fun viewer(c: ActivityController<StoryViewerActivity>) =
        c.get().supportFragmentManager.fragments.single() as StoryViewer

    private fun pager(c: ActivityController<StoryViewerActivity>): ViewPager2 =
        c.get().findViewById(R.id.pager)

    private fun page(c: ActivityController<StoryViewerActivity>, index: Int): StoryPageFragment {
        // Pages are created lazily, so this waits for the fragment tagged "f" plus the index
        // before casting it.
        f.settle { viewer(c).childFragmentManager.findFragmentByTag("f$index") != null }
        return viewer(c).childFragmentManager.findFragmentByTag("f$index") as StoryPageFragment
    }

    @Test
    fun opensAtTheTappedStoryWithOnePagePerStory() {
        // Adds dynamic data, a muted default and a 24 px top safe area to the bundle for this
        // opening.
        val c = open(stories[1], f.bundle(stories[1]).apply {
            putParcelableArray(ConfigKeys.dynamicDataKey(), arrayOf(CyteZoDynamicData("promo", JSONObject().put("code", "X1"))))
            putString(ConfigKeys.audioDefaultStateKey(), MuteState.MUTED.value)
            putInt(ConfigKeys.safeAreaTopPaddingKey(), 24)
        })
        assertEquals(3, pager(c).adapter!!.itemCount)
        assertEquals(1, pager(c).currentItem)
        val web = shadowOf(page(c, 1).webView)
        // Dynamic data is appended to the fixture's base url as URL-encoded JSON keyed by its
        // name, here {"promo":{"code":"X1"}}.
        assertEquals(f.url(102) + "&dynamic-data=%7B%22promo%22%3A%7B%22code%22%3A%22X1%22%7D%7D", web.lastLoadedUrl)
        // The top safe area becomes the page view's top padding.
        assertEquals(24, page(c, 1).requireView().paddingTop)
        // Firing page-finished by hand shows the slide, which passes the bundle's muted default to
        // the page.
        web.webViewClient.onPageFinished(page(c, 1).webView, web.lastLoadedUrl)
        assertEquals("window.cytezo.helpers.showSlide(\"MUTED\")", web.lastEvaluatedJavascript)
    }

    @Test
    fun theOpenViewerSurvivesARotation() {
        val c = open(stories[1])
        // After rotation the viewer must come back on the same story with the same url, and the
        // playback controller must reach the new page.
        c.configurationChange(Configuration(c.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).visible()
        f.settle { pager(c).adapter?.itemCount == stories.size }
        assertEquals(1, pager(c).currentItem)
        assertEquals(f.url(102), shadowOf(page(c, 1).webView).lastLoadedUrl)
        StorySdk.instance.playbackController.setControlsVisibility(Visibility.HIDDEN)
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", shadowOf(page(c, 1).webView).lastEvaluatedJavascript)
    }

    @Test
    fun swipeMovesToTheNextStory() {
        val c = open(stories[0])
        val pager = pager(c)
        pager.beginFakeDrag()
        // Five drags of a tenth of the width each carry the pager half way.
        repeat(5) { pager.fakeDragBy(-pager.width / 10f) }
        // Half way, the two pages turn as faces of the cube about their shared edge.
        assertEquals(-45f, (page(c, 0).requireView().parent as View).rotationY, 5f)
        // The other five complete a full page width, so ending the drag settles on page 1.
        repeat(5) { pager.fakeDragBy(-pager.width / 10f) }
        pager.endFakeDrag()
        // Waits for both the pager and the viewer's own index, since they are two separate values.
        f.settle { pager.currentItem == 1 && viewer(c).currentIndex.get() == 1 }
        assertEquals(1, viewer(c).currentIndex.get())
        assertEquals(f.url(102), shadowOf(page(c, 1).webView).lastLoadedUrl)
    }

    @Test
    fun leavingTheLastStoryClosesTheScreen() {
        val c = open(stories[2])
        // From the last story there is no next page, so next finishes the screen.
        viewer(c).getJavaScriptInterface().executeAction("""{"action":"OPEN_NEXT_STORY"}""")
        f.settle { c.get().isFinishing }
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun resumePoliciesGiveThePageTheyPromise() {
        val store = StoryResumeStore.getInstance()
        // ALWAYS_RESUME_STORY_WHERE_STOPPED: slide 3, saved for story 42, survives starting again
        // and gives page=3.
        store.startStory(1L, RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        store.saveSlide(42L, 3)
        store.startStory(1L, RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        assertEquals("page=3", store.getPageParam(42L))

        // RESTART_STORIES_WHEN_OPEN: every start resets to page=1, and a slide saved in between is
        // returned only until the next start.
        store.startStory(2L, RestartPolicy.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", store.getPageParam(42L))
        store.saveSlide(42L, 4)
        assertEquals("page=4", store.getPageParam(42L))
        store.startStory(2L, RestartPolicy.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", store.getPageParam(42L))

        // RESTART_STORIES_ON_APP_LAUNCH: switching to it starts at page=1, but a slide saved
        // afterwards survives further starts, giving page=5.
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

        // Controller calls map to page scripts: hiding pauses the story and hides the controls,
        // and FROM_BEGINNING resumes with true.
        controller.setControlsVisibility(Visibility.HIDDEN)
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", web.lastEvaluatedJavascript)
        controller.setPlaybackMode(ResumeMode.FROM_BEGINNING)
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls(true)", web.lastEvaluatedJavascript)

        // play() finishes the screen, and destroying it leaves no pending controller on the SDK.
        controller.play()
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
        assertNull(StorySdk.instance.pendingPlaybackController)
    }

    @Test
    fun aViewerWhoseViewIsBuiltAgainTakesThePlaybackControllerBack() {
        val c = open(stories[0])
        val fragments = c.get().supportFragmentManager
        val viewer = viewer(c)
        // Detaching and reattaching destroys and rebuilds the viewer's view while keeping the
        // fragment, and the new pages must still receive controller commands.
        fragments.beginTransaction().detach(viewer).commitNow()
        fragments.beginTransaction().attach(viewer).commitNow()
        f.settle { pager(c).adapter?.itemCount == stories.size }
        StorySdk.instance.playbackController.setControlsVisibility(Visibility.HIDDEN)
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", shadowOf(page(c, 0).webView).lastEvaluatedJavascript)
    }
}
