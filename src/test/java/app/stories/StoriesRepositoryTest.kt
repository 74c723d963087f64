/*
 * Tests StoriesRepository's loadData flow against a local StoriesServer, which serves a temporary
 * copy of a TSV data file and counts its requests. Setup copies the data and points Environment's
 * base URL property at the server. It then initialises StorySdk with an error-recording listener,
 * clears the database and the stored fetch markers, and zeroes the request counter. Each load
 * builds a new repository for widget 7 and collects every emission: Loading first, then the cached
 * or fetched widget. A further emission follows only when fetched data differs from the cache.
 */
package app.stories

import ads.SeenEntity
import app.content.Story
import app.stories3.Environment
import app.stories3.SdkError
import app.stories3.StoryEventListener
import app.stories3.StorySdk
import com.calbedex.android_sdk.network.model.CustomAdItem
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import model.WidgetStories
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoriesRepositoryTest {
    /**
     * A temporary copy, so tests can rewrite stories without touching the stub file.
     */
    private val data = File.createTempFile("stories", ".tsv")
    private var server: HttpServer? = null
    private val errors = mutableListOf<SdkError>()
    private val listener = object : StoryEventListener() {
        override fun onError(error: SdkError) {
            errors.add(error)
        }

        override fun onStoryEvent(story: Story, index: Int) {}
    }

    @Before
    fun setUp() = runBlocking {
        File("stubs/stories-server/stories.tsv").copyTo(data, overwrite = true)
        server = StoriesServer.start(0, data.toPath())
        // The property is set before initialize, so the SDK's requests go to this server.
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}/")
        StorySdk.initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-account", Environment.EU)
        StorySdk.instance.eventListener = listener
        // clearAllTables runs on the IO dispatcher because Room refuses it on the main thread.
        withContext(Dispatchers.IO) { StorySdk.instance.database.clearAllTables() }
        allowNextFetch()
        // Reset last, so only requests made by the test body are counted.
        StoriesServer.requests.set(0)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty(Environment.BASE_URL_PROPERTY)
        data.delete()
    }

    /**
     * Removing the preference keys starting with "calbedex_me_" lets the next load fetch again.
     * Without this, a load made soon after an earlier one is answered from the cache with no
     * request.
     */
    private fun allowNextFetch() {
        val prefs = StorySdk.instance.preferences
        prefs.all.keys.filter { it.startsWith("calbedex_me_") }.forEach { prefs.edit().remove(it).apply() }
    }

    private fun load(): List<StoryResult<WidgetStories>> =
        runBlocking { StoriesRepository(7, null, StorySdk.instance.database).loadData().toList() }

    private fun ids(result: StoryResult<WidgetStories>) = result.data!!.stories.map { it.entity.storyId }

    @Test
    fun firstLoadStoresAndEmitsThePinnedStoryFirstAndTheSeenOneLast() {
        runBlocking { StoriesRepository(7, null, StorySdk.instance.database).saveSeenEvent(SeenEntity(101, Date())) }

        val results = load()

        assertEquals(2, results.size)
        assertTrue(results[0] is StoryResult.Loading)
        // Pinned story 102 comes first and seen story 101 is moved last.
        assertEquals(listOf(102L, 103L, 101L), ids(results[1]))
        assertEquals("Home", results[1].data!!.page.widgetEntity.name)
        assertEquals("h1", results[1].data!!.meta!!.baseTemplateLastHash)
        assertEquals(1, StoriesServer.requests.get())
    }

    @Test
    fun aSecondLoadWithinAMinuteEmitsTheCacheWithoutARequest() {
        load()

        val results = load()

        assertEquals(2, results.size)
        // The cached list keeps 101 in second place and the request count stays at 1, proving the
        // second load never reached the server.
        assertEquals(listOf(102L, 101L, 103L), ids(results[1]))
        assertEquals(1, StoriesServer.requests.get())
    }

    @Test
    fun onlyAChangedStoryTriggersASecondEmission() {
        load()
        allowNextFetch()
        assertEquals(2, load().size)

        // Only the line of story 103 gets a new updatedAt value, so the refetched widget differs
        // by that one story.
        data.writeText(data.readLines().joinToString("\n") {
            if ("\"id\":103," in it) it.replace("1704067200000", "1704070800000") else it
        })
        allowNextFetch()
        val results = load()

        // Loading, then the cached list, then the changed list.
        assertEquals(3, results.size)
        val changed = results[2].data!!.stories.single { it.entity.storyId == 103L }
        assertEquals(Date(1704070800000), changed.entity.updatedAt)
    }

    @Test
    fun serverDownWithAnEmptyCacheReportsLoadFailedAndEmitsTheFailure() {
        server!!.stop(0)

        val results = load()

        assertEquals(2, results.size)
        assertTrue(results[1] is StoryResult.Failed)
        assertEquals(SdkError.ErrorType.STORY_LOAD_FAILED, errors.single().type)
        // The error carries the widget's id, 7.
        assertEquals(7L, errors.single().objectId)
    }

    @Test
    fun serverDownWithACacheKeepsTheCachedList() {
        load()
        server!!.stop(0)
        allowNextFetch()

        val results = load()

        assertEquals(2, results.size)
        // The fetch fails but the cached list is still emitted, and no error reaches the listener.
        assertEquals(listOf(102L, 101L, 103L), ids(results[1]))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun anotherKeyDoesNotSeeTheFirstKeysCachedWidget() {
        load()
        // Reinitialising with another key and account makes the same widget id load as Failed,
        // although the first key's widget is cached.
        StorySdk.initialize(RuntimeEnvironment.getApplication(), "other-key", "other-account", Environment.EU)
        StorySdk.instance.eventListener = listener

        val results = load()

        assertEquals(2, results.size)
        assertTrue(results[1] is StoryResult.Failed)
        assertEquals(SdkError.ErrorType.STORY_LOAD_FAILED, errors.single().type)
    }

    @Test
    fun adsConfigIsStoredAndAdsAreLoaded() = runBlocking {
        load()
        val repository = StoriesRepository(7, null, StorySdk.instance.database)

        val config = repository.loadAdConfig(7)!!
        // The ad config is read after a load has stored it. The second emission of the ads flow
        // holds one custom ad whose JSON id is 900.
        val ads = repository.loadAds(config).toList()

        assertTrue(config.isEnabled)
        assertEquals(900L, (ads[1].data!!.ads.single() as CustomAdItem).json.getLong("id"))
    }
}
