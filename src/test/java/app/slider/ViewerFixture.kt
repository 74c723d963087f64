/*
 * Builds the state a widget tap produces (three stories of widget 7, the launch bundle and the
 * launching intent) and gives the tests a way to wait for asynchronous work. initSdk resets the
 * SDK's database and preferences. open fills the story registry and the resume store before
 * building the activity, so the bundle, the registry and stories must agree.
 */
package app.slider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.content.Story
import app.model.StoryFilter
import app.stories3.Environment
import app.stories3.StorySdk
import app.support.ConfigKeys
import com.calbedex.android_sdk.network.model.CustomAdItem
import config.StoriesFilterConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mapper.StoriesMapper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Three stories of widget 7, opened the way the widget opens the viewer. */
internal class ViewerFixture {
    val widgetId = 7L
    /**
     * Tag filter news; its query params end every page url with tags=news.
     */
    val config: StoriesFilterConfig = StoriesFilterConfig.Builder().tags(listOf("news")).build()
    val stories = listOf(101L, 102L, 103L).map { story(it) }

    /**
     * Maps a minimal JSON item with an id, a story type and a page url through StoriesMapper, for
     * widget 7 and the ALL filter.
     */
    fun story(id: Long, kind: String = "DEFAULT") = Story(
        StoriesMapper(widgetId, "", StoryFilter.ALL.value).map(
            CustomAdItem(JSONObject().put("id", id).put("storyType", kind).put("url", "http://127.0.0.1/stories/7/s$id"))
        )
    )

    /**
     * Expected page url. extra, when given, must start with & and sits between the version and the
     * tags, as in url(101, "&page=2").
     */
    fun url(id: Long, extra: String = "") =
        "http://127.0.0.1/stories/7/s$id?platform=android&version=2.4.5$extra&tags=news"

    fun initSdk(): Unit = runBlocking {
        StorySdk.initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-account", Environment.EU)
        // Room rejects main-thread queries by default, so the tables are cleared on the IO
        // dispatcher; clearing tables and preferences keeps tests from sharing state.
        withContext(Dispatchers.IO) { StorySdk.instance.database.clearAllTables() }
        StorySdk.instance.preferences.edit().clear().commit()
    }

    /** What StoriesView.buildStoryBundle puts together for a tap on [story]. */
    fun bundle(story: Story) = Bundle().apply {
        putLong(ConfigKeys.widgetIdKey(), widgetId)
        putLong("id", story.entity.storyId)
        // Position of the tapped story in the three-story list, which the viewer opens at.
        putInt(ConfigKeys.indexKey(), stories.indexOf(story))
        putLongArray(ConfigKeys.storiesKey(), stories.map { it.entity.storyId }.toLongArray())
        putBoolean("item_mark_as_seen", true)
        putString(ConfigKeys.queryParamsKey(), config.toQueryParams())
        putBoolean(ConfigKeys.audioUnmuteOnOutputKey(), true)
        putParcelable(ConfigKeys.widgetConfigKey(), config)
    }

    /** What StoriesView.launchViewer does with the bundle, for [activity]. */
    fun <T : Activity> open(activity: Class<T>, story: Story, bundle: Bundle = bundle(story)): ActivityController<T> {
        // The registry gets a copy, so changes to its list don't reach stories.
        StoryRegistry.getInstance().stories = ArrayList(stories)
        // Starts the resume store for widget 7 with no policy before each launch.
        StoryResumeStore.getInstance().startStory(widgetId, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), activity).putExtra(ConfigKeys.dataKey(), bundle)
        // setup() drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup()
    }

    /** Runs the main looper, its clock too, until [done], letting Room's background queries finish. */
    fun settle(done: () -> Boolean) = example.StoriesWidgetExample.waitUntil(done)
}
