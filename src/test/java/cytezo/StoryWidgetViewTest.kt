/*
 * Drives a StoriesView that Dart creates as a platform view, through FlutterHost and through each
 * view's own channel. JUnit builds a new instance for every test, so the field below starts a
 * fresh local stories server each time. attach points Environment's base URL at that server and
 * initializes the plugin with an API key and account id; stop closes the server and clears the
 * property. One test checks where creation params end up, on the view and in the bundle built for
 * the story viewer; the other loads stories, opens them three ways, replaces the filter and
 * disposes the view.
 */
package cytezo

import android.content.Intent
import app.content.Story
import app.model.CyteZoDynamicData
import app.model.MediaKind
import app.stories2.StoriesView
import app.stories3.Environment
import app.support.ConfigKeys
import com.calbedex.android_sdk.db.relation.CustomAd
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import ads.StoryEntity
import app.model.ItemKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Dart creates a story view through the plugin's view factory and drives it over the view's channel. */
@RunWith(RobolectricTestRunner::class)
class StoryWidgetViewTest {
    /**
     * Port 0 lets the system choose a free port, which attach reads back from server.address to
     * build the base URL.
     */
    private val server = StoriesServer.start(0, File("stubs/stories-server/stories.tsv").toPath())
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        host = FlutterHost()
        host.call(ChannelMethods.initializeMethod(),
            mapOf(ArgumentKeys.apiKeyKey() to "demo-key", ArgumentKeys.accountIdKey() to "demo-account"))
    }

    @After
    fun stop() {
        server.stop(0)
        // System properties are shared by the whole JVM, so the base URL is cleared here to keep
        // it out of the next test.
        System.clearProperty(Environment.BASE_URL_PROPERTY)
    }

    @Test
    fun creationParamsAreApplied() {
        // Only the view is kept. Worked mapping, checked below: layout 3 gives
        // WidgetLayout.DYNAMIC, urlPresentation 0 gives IN_APP_BROWSER, changeScope 1 gives
        // APPLY_CHANGE_FOR_SINGLE_STORY and mute 0 gives MUTED. The second custom ad has no id,
        // and the test expects it to be dropped, leaving exactly one CustomAd.
        val (view, _) = host.createView(1, mapOf(
            ParamKeys.layoutKey to 3, ParamKeys.heightMultiplierKey to 1.5, ParamKeys.widgetIdKey to 7,
            ParamKeys.titlePaddingKey to 12, ParamKeys.displayFlagKey to true, ParamKeys.tagsKey to listOf("news"),
            ParamKeys.translationsKey to mapOf("lang" to "de"), ParamKeys.filterKey to "recent",
            ParamKeys.playbackKey to 1, ParamKeys.urlPresentationKey to 0, ParamKeys.changeScopeKey to 1,
            ParamKeys.muteKey to 0, ParamKeys.dynamicIntegrationKey to mapOf("cart" to mapOf("items" to 2)),
            ParamKeys.customAdsKey to listOf(mapOf("id" to 5, "advertiserName" to "Acme", "creativeType" to "video",
                "videoURL" to "http://127.0.0.1/ad.mp4", "adDuration" to 8.0), mapOf("advertiserName" to "no id")),
        ))
        val stories = view.getView() as StoriesView
        assertEquals(7L, stories.widgetId)
        assertEquals(widget.WidgetLayout.DYNAMIC, stories.widgetLayout)
        // The tags, the filter and the lang entry of the translations map are joined in that
        // order; heightMultiplier, titlePadding, displayFlag and playback are passed but not
        // checked.
        assertEquals("tags=news&filter=recent&lang=de", stories.config!!.toQueryParams())

        val bundle = stories.buildStoryBundle(Story(StoryEntity.create(101, "", ItemKind.DEFAULT, 7)), 0)
        assertEquals("IN_APP_BROWSER", bundle.getString(ConfigKeys.urlPresentationBehaviourKey()))
        assertEquals("APPLY_CHANGE_FOR_SINGLE_STORY", bundle.getString(ConfigKeys.audioBehaviourKey()))
        assertEquals("MUTED", bundle.getString(ConfigKeys.audioDefaultStateKey()))
        val dynamic = bundle.getParcelableArray(ConfigKeys.dynamicDataKey())!!.single() as CyteZoDynamicData
        // Each key of the dynamic-integration map becomes one entry: "cart" is the integration id
        // and its inner map is the data, so items reads back as 2.
        assertEquals("cart" to 2, dynamic.dynamicIntegrationId to dynamic.data.get("items"))
        val ad = bundle.getParcelableArray(ConfigKeys.customAdsKey())!!.single() as CustomAd
        // The Int id 5 is expected back as 5L, and the string "video" as MediaKind.VIDEO.
        assertEquals(listOf(5L, "Acme", MediaKind.VIDEO, "http://127.0.0.1/ad.mp4", 8.0),
            listOf(ad.id, ad.advertiserName, ad.creativeType, ad.videoUrl, ad.adDuration))
    }

    @Test
    fun viewAnswersItsMethods() {
        val (view, channel) = host.createView(2, mapOf(ParamKeys.layoutKey to 2, ParamKeys.widgetIdKey to 7,
            ParamKeys.tagsKey to listOf("news")))
        // host.call answers with a list holding the success value, so a null success reads as
        // listOf(null).
        assertEquals(listOf(null), host.call(ChannelMethods.loadStories, null, channel))
        // Loading runs asynchronously. settle waits until the view has sent a size call to Dart;
        // the check after it needs that call's size argument to be a Double and prints the calls
        // received so far if it is not.
        host.settle { host.received.any { it.first == "size" } }
        assertTrue(host.received.toString(), (host.received.first { it.first == "size" }.second as Map<*, *>)["size"] is Double)

        assertEquals(listOf("SUCCESS"), host.call(ChannelMethods.openByHandle, mapOf("handle" to "second"), channel))
        // nextStartedActivity pops the intent Robolectric recorded, which shows that the handle
        // lookup started StoryViewerActivity.
        val viewer: Intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(StoryViewerActivity::class.java.name, viewer.component!!.className)
        // The served data must hold a story with handle second and one with id 102, but none with
        // id 999. Ids are passed here as a Long and below as an Int, and both forms must resolve.
        assertEquals(listOf("NOT_FOUND"), host.call(ChannelMethods.openById, mapOf("id" to 999L), channel))
        assertEquals(listOf("SUCCESS"), host.call(ChannelMethods.openByIndex, mapOf("position" to 0), channel))
        assertEquals(listOf("SUCCESS"), host.call(ChannelMethods.openById, mapOf("id" to 102), channel))

        assertEquals(listOf(null), host.call(ChannelMethods.updateConfig,
            mapOf(ParamKeys.tagsKey to listOf("sport"), "lang" to "de"), channel))
        // The whole filter is replaced: the news tag from creation is gone, and only sport and de
        // remain.
        assertEquals("tags=sport&lang=de", (view.getView() as StoriesView).config!!.toQueryParams())

        view.dispose()
        // Once the view is disposed, its channel no longer answers, and the call falls through to
        // notImplemented.
        assertEquals("notImplemented", host.call(ChannelMethods.loadStories, null, channel))
    }
}
