/*
 * Runs one story in a web view and turns each StoryCallbacks call from the host into a call on the
 * page's JavaScript helpers. The page lives under either a StoryViewer parent fragment or a
 * SliderActivity, and the parent is tried first for the bridge, registration and closing.
 * FACTORY.create fills every field before the fragment is attached. onViewCreated then wires the
 * loading client, bridge, accessibility and gestures before it loads the url. onDestroyView
 * unregisters the page and releases the web view.
 */
package app.slider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import ads.AdsConfigEntity
import app.content.Story
import app.model.BrowserType
import app.model.CyteZoDynamicData
import app.model.ItemKind
import app.model.MuteState
import app.model.StoryType
import app.stories2.UrlLoadingClient
import app.stories3.LayoutIds
import app.stories3.R
import app.stories3.ViewIds
import app.support.ContextUtils
import com.calbedex.android_sdk.ui.view.CytezoWebView
import com.calbedex.android_sdk.ui.slider.SliderActivity
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * One story of the viewer's pager: a web view playing the story's page, with its gesture handler,
 * accessibility delegate and the viewer's JavaScript bridge. The page at [position] answers only
 * the callbacks meant for its own index. The page script's helpers are reached as
 * window.cytezo.helpers.<name>(...), named as the callbacks are.
 */
internal class StoryPageFragment : Fragment(), StoryCallbacks {
    /**
     * Set only in onViewCreated of a page built by FACTORY.create; callHelper and onDestroyView
     * check isInitialized before they touch it.
     */
    lateinit var webView: CytezoWebView
    private lateinit var story: Story
    /**
     * Appended verbatim after an ampersand, so any encoding it needs must already be done.
     */
    private var storyKey: String? = null
    /**
     * The page's index in the pager; every callback that carries an index is compared against it.
     */
    private var position = 0
    /**
     * Only the starting visibility handed to the loading client; onResume and onPause overwrite it
     * later.
     */
    private var isSelected = false
    private var adsConfig: AdsConfigEntity? = null
    /**
     * Its state is read when the loading client's callback runs, so showSlide sends the mute state
     * current at that moment rather than at creation.
     */
    private lateinit var audioControl: AudioControl
    private lateinit var urlPresentationBehaviour: BrowserType
    private var eventListener: WeakReference<StoryEventListener>? = null
    private var dynamicData: Array<CyteZoDynamicData>? = null
    private var type = StoryType.STORY
    private var safeAreaTop = 0
    private var safeAreaBottom = 0
    private lateinit var urlLoadingClient: UrlLoadingClient

    private val host: StoryViewer? get() = parentFragment as? StoryViewer
    private val sliderHost: SliderActivity? get() = activity as? SliderActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutIds.storyHandler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page the fragment manager restored has none of the values; it stays empty.
        if (!::story.isInitialized) return
        val imageView = view.findViewById<ImageView>(ViewIds.imageView)
        view.setPadding(0, safeAreaTop, 0, safeAreaBottom)
        // The client's callback shows this page's slide, which passes its own position so the
        // index check succeeds. It then fades the image view to transparent over 500 ms and sets
        // it GONE.
        urlLoadingClient = UrlLoadingClient(requireContext(), urlPresentationBehaviour) {
            showSlide(audioControl.state, position)
            imageView.animate().setDuration(500).alpha(0.0f)
                .withEndAction { imageView.visibility = View.GONE }
        }
        urlLoadingClient.setPageVisible(isSelected)
        // The client and the JavaScript interface are installed before loadUrl at the end, so the
        // first load already runs through both; when neither host supplies an interface, none is
        // set.
        webView = view.findViewById<CytezoWebView>(ViewIds.webView).apply {
            webViewClient = urlLoadingClient
            (host?.getJavaScriptInterface() ?: sliderHost?.cytezoJavaScriptInterface)?.let { setJavaScriptInterface(it) }
        }
        // Registers the page so that host-wide calls reach it; onDestroyView removes it again
        // before the web view is released.
        host?.addScrollablePage(this) ?: sliderHost?.addScrollablePage(this)
        ViewCompat.setAccessibilityDelegate(
            webView,
            StoryAccessibilityDelegate(this, getString(R.string.story_close)) { close() }
        )
        // The page's size bounds the drags; the web view fills the page.
        view.doOnLayout { page ->
            val handler = if (type == StoryType.SHORTS) StoryGestureHandler() else SwipeGestureHandler()
            // The handler receives the index, the weak listener, and pause, resume and close
            // actions that all route back through this page.
            handler.attach(
                webView,
                position,
                page.width.toFloat(),
                page.height.toFloat(),
                eventListener,
                { pauseStory() },
                { resumeStoryWithAutoAdvance() }
            ) {
                close()
            }
        }
        webView.loadUrl(pageUrl())
    }

    /**
     * The story's page with the platform, version, the saved page (StoryResumeStore, keyed by the
     * story id), the filter config's query params, the host's dynamic data and, on an ad page, the
     * ad settings.
     */
    private fun pageUrl(): String {
        // Parameters are appended in a fixed order. For a story url U with a saved page P and a
        // key K and nothing else, the result is U?platform=android&version=…&P&K.
        var url = "${story.entity.url}?platform=android&version=2.4.5"
        StoryResumeStore.getInstance().getPageParam(story.entity.storyId)?.let { url += "&$it" }
        storyKey?.let { url += "&$it" }
        dynamicData?.let { ContextUtils.encodeDynamicData(it) }?.let { url += "&dynamic-data=$it" }
        if (story.entity.storyType == ItemKind.AD) adsConfig?.let { url += "&ads-config=${it.toEncodedJson()}" }
        return url
    }

    private fun close() {
        host?.close() ?: sliderHost?.openStoryOrFinish()
    }

    private fun callHelper(name: String, vararg args: Any?) {
        // Before onViewCreated has run, or on a restored page, there is no web view, so the call
        // is dropped and the script result is never read.
        if (!::webView.isInitialized) return
        // Strings are JSON-quoted so that quotes and backslashes survive, and anything else, null
        // included, goes in through toString. callHelper("trackEvent", "tap", null, 1.0) evaluates
        // window.cytezo.helpers.trackEvent("tap",null,1.0).
        val list = args.joinToString(",") { if (it is String) JSONObject.quote(it) else it.toString() }
        webView.evaluateJavascript("window.cytezo.helpers.$name($list)") { }
    }

    override fun onResume() {
        super.onResume()
        // A restored page never builds its client, so it skips both the visibility change and the
        // resume.
        if (!::urlLoadingClient.isInitialized) return
        urlLoadingClient.setPageVisible(true)
        resumeStoryWithAutoAdvance()
    }

    override fun onPause() {
        super.onPause()
        if (!::urlLoadingClient.isInitialized) return
        urlLoadingClient.setPageVisible(false)
        pauseStory()
    }

    override fun onDestroyView() {
        host?.removeScrollablePage(this) ?: sliderHost?.removeScrollablePage(this)
        if (::webView.isInitialized) webView.release()
        super.onDestroyView()
    }

    /**
     * The story at [index] was left: this page pauses if it is that story.
     */
    fun markStoryChanged(index: Int) {
        if (index == position) pauseStory()
    }

    /**
     * Answers a storage request of this page's story.
     */
    fun passStorageValue(key: String, value: String, reqId: Long) {
        // reqId must equal this story's id. Requests for other stories, and any request arriving
        // on a restored page, are ignored.
        if (::story.isInitialized && reqId == story.entity.storyId) callHelper("passStorageValue", key, value, reqId)
    }

    override fun pauseStory(hide: Boolean?) {
        if (hide == true) callHelper("pauseStoryAndHideControls") else callHelper("pauseStory")
    }

    override fun resumeStoryWithAutoAdvance(storyAutoAdvance: Boolean?) {
        // Only true passes an argument; null and false call the helper with none.
        if (storyAutoAdvance == true) callHelper("resumeStoryAndShowControls", true)
        else callHelper("resumeStoryAndShowControls")
    }

    override fun setStoryVisible(visible: Boolean) = callHelper("setStoryVisible", visible)

    override fun setAudioEnabled(enabled: Boolean) = callHelper("setAudioEnabled", enabled)

    override fun showSlide(muteState: MuteState, which: Int) {
        if (which == position) callHelper("showSlide", muteState.value)
    }

    override fun onStoryChanged(which: Int) {
        if (which == position) callHelper("onStoryChanged")
    }

    override fun onSlideProgress(scrollState: Int, which: Int) {
        if (which == position) callHelper("onSlideProgress", scrollState)
    }

    override fun onStoryViewed(which: Int) {
        if (which == position) callHelper("onStoryViewed")
    }

    override fun onStoryCompleted(which: Int) {
        if (which == position) callHelper("onStoryCompleted")
    }

    /**
     * A slide of the story at [which] opened: this page, if it is that story, saves the slide for
     * resume.
     */
    override fun sendStoryData(data: JSONObject, which: Int, storyCount: Int) {
        if (which != position) return
        // Saves data.data.current for this story. A missing data object saves nothing, and a
        // missing current saves 0. For {"data":{"current":2}}, slide 2 is stored.
        data.optJSONObject("data")?.let { StoryResumeStore.getInstance().saveSlide(story.entity.storyId, it.optInt("current")) }
        // The whole object goes to the page as one quoted JSON string, followed by the index and
        // the story count.
        callHelper("sendStoryData", data.toString(), which, storyCount)
    }

    override fun onPageSelected(position: Int) {
        if (position == this.position) resumeStoryWithAutoAdvance()
    }

    override fun trackEvent(which: Int, type: String, tag: String?, value: Double) {
        if (which == position) callHelper("trackEvent", type, tag, value)
    }

    companion object FACTORY {
        /**
         * The values are not parcelable, so the page holds them as fields and does not survive
         * process death.
         */
        fun create(
            story: Story,
            storyKey: String?,
            position: Int,
            isSelected: Boolean,
            adsConfig: AdsConfigEntity?,
            audioControl: AudioControl,
            urlPresentationBehaviour: BrowserType,
            eventListener: WeakReference<StoryEventListener>?,
            dynamicData: Array<CyteZoDynamicData>?,
            type: StoryType,
            safeAreaTop: Int,
            safeAreaBottom: Int,
        ): Fragment = StoryPageFragment().also {
            // Fields are set right after construction, before any transaction can attach the
            // fragment, so onViewCreated and pageUrl find them in place.
            it.story = story
            it.storyKey = storyKey
            it.position = position
            it.isSelected = isSelected
            it.adsConfig = adsConfig
            it.audioControl = audioControl
            it.urlPresentationBehaviour = urlPresentationBehaviour
            it.eventListener = eventListener
            it.dynamicData = dynamicData
            it.type = type
            it.safeAreaTop = safeAreaTop
            it.safeAreaBottom = safeAreaBottom
        }
    }
}
