/*
 * Shows stories for one handle in a web view. The handle from the intent becomes a checksum and a
 * request URL, and the page reports story events back through a JavaScript bridge. Those events
 * save seen and presentation records, report analytics, remember the open slide under the
 * checksum, or close the screen. While it is open, the activity registers a playback controller on
 * the SDK so the host can pause, resume or close it, and onDestroy clears it. onCreate must set up
 * the views and the client before handleIntent runs, and onNewIntent calls handleIntent again to
 * reload the same web view.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.content.Story
import app.analytics.StoryAnalytics
import app.model.BrowserType
import app.model.ItemKind
import app.model.ResumeMode
import app.model.CyteZoDynamicData
import app.model.Visibility
import app.slider.StoryJavaScriptBridge
import app.slider.StoryResumeStore
import app.slider.SwipeGestureHandler
import app.stories.StoriesRepository
import app.stories2.UrlLoadingClient
import app.stories3.LayoutIds
import app.stories3.PlaybackController
import app.stories3.StorySdk
import app.stories3.ViewIds
import app.support.ConfigKeys
import app.support.ContextUtils
import app.support.JsonHelper
import app.support.PrefsStore
import ads.PresentationEntity
import ads.SeenEntity
import ads.StoryEntity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import java.nio.charset.Charset
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.util.AppLogger

@SuppressLint("SetJavaScriptEnabled")
internal class CyteZoHandlerActivity : BaseActivity() {

    private lateinit var webView: CytezoWebView
    /**
     * Internal so HideImageListener can hide it when its fade ends.
     */
    internal lateinit var imageView: ImageView
    private lateinit var storiesRepository: StoriesRepository
    private lateinit var accessibilityManager: AccessibilityManager
    private lateinit var customWebViewClient: UrlLoadingClient

    // CRC32 of the current handle, used as the key for the saved slide position
    private var handleChecksum: Long? = null

    private val javascriptInterface: StoryJavaScriptBridge = object : StoryJavaScriptBridge() {

        override fun onStoryStarted(storyId: Long) {

            // Saving runs in a coroutine on lifecycleScope because storyStarted suspends, and the
            // coroutine is cancelled if the activity is destroyed first.
            lifecycleScope.launch {
                storyStarted(storyId)
            }
        }

        override fun onStorySlideOpen(data: JSONObject) {

            super.onStorySlideOpen(data)

            // The slide index is stored only when the payload has a data object and a handle has
            // already set the checksum, so nothing is saved before handleIntent runs.
            JsonHelper.optJsonObject(data, "data")?.let { slideData ->
                handleChecksum?.let { checksum ->
                    val current: Int = slideData["current"] as Int
                    StoryResumeStore.getInstance().saveSlide(checksum, current)
                }
            }
        }

        override fun onStorySeen(data: JSONObject) {

            // A message without a story field yields null and records nothing.
            val storyId = if (data.has("story")) data.getLong("story") else null

            storyId?.let { s ->
                lifecycleScope.launch { storySeen(s) }
            }
        }

        // Next and previous requests both end this screen through the back dispatcher rather than
        // moving within it, and closing does the same.
        override fun onOpenNextStory() {
            super.onOpenNextStory()
            onBackPressedDispatcher.onBackPressed()
        }

        override fun onOpenPrevStory() {
            super.onOpenPrevStory()
            onBackPressedDispatcher.onBackPressed()
        }

        override fun onStoryClosed(data: JSONObject) {
            super.onStoryClosed(data)
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an initialized SDK there is nothing to style or build from, so the screen closes
        // before any lateinit field is set, and onDestroy checks for that.
        if ( StorySdk.isInitialized() == false ) {
            closeScreen()

            return
        }

        StorySdk.instance.also { instance ->

            window.decorView
                .setBackgroundColor(
                    instance.backgroundColor )

            setContentView( LayoutIds.storyHandler )

            imageView = findViewById(ViewIds.imageView)
            accessibilityManager = getSystemService( Context.ACCESSIBILITY_SERVICE ) as AccessibilityManager
            storiesRepository = StoriesRepository(null, database = instance.database )

            // The callback fades the cover image out over 500 ms and then, through
            // HideImageListener, removes it once the fade ends.
            customWebViewClient = UrlLoadingClient( this, BrowserType.EXTERNAL_BROWSER )  {
                imageView.animate()
                    .setDuration(500)
                    .alpha(0.0f)
                    .setListener( HideImageListener( this ) )
            }

            // Lets the host drive this screen: play closes it, hidden controls pause with the
            // controls hidden, and a from-beginning mode resumes with the argument true.
            instance.pendingPlaybackController = object : PlaybackController() {

                override fun play() {
                    closeScreen()
                }

                override fun setControlsVisibility( controlsVisibility: Visibility ) {

                    pauseStoryPlayback( controlsVisibility == Visibility.HIDDEN )
                }

                override fun setPlaybackMode(mode: ResumeMode) {
                    resumeStoryPlayback( mode == ResumeMode.FROM_BEGINNING )
                }
            }

            findViewById<CytezoWebView>(ViewIds.webView ).apply {
                setBackgroundColor( instance.backgroundColor )
                setWebViewClient( customWebViewClient )
                setJavaScriptInterface(javascriptInterface)

                // Stored in the field only after the client and bridge are attached, so every load
                // goes through them.
                webView = this
            }

            handleIntent( intent )
        }
    }

    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)

        // A new handle reuses the same web view: the checksum is replaced and a fresh URL is
        // loaded.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {

        if ( intent == null ) {
            return
        }

        intent.extras?.let { extras ->

            val handle = extras.getString( "handle" ) ?: return

            val sdkInstance = StorySdk.instance

            val publisherId = sdkInstance.getStoredAccountId()
            val baseUrl = sdkInstance.getBaseUrl()

            // Builds a 256-entry table on each call. Each entry is its index shifted right eight
            // times, xored with the constant whenever the low bit was set; infix ushr and xor
            // share a precedence, so the step reads (crc ushr 1) xor constant. The handle's bytes,
            // in the default charset, are then folded starting from all ones, and each step
            // indexes the table with the low byte of crc xor byte.
            val crc32hash = { input: String ->

                val table = (0..255).map { entry ->
                    var crc = entry
                    repeat(8) {
                        crc = if (crc and 1 == 1) {
                            crc ushr 1 xor -306674912
                        } else {
                            crc ushr 1
                        }
                    }
                    crc
                }

                input
                    .toByteArray( Charset.defaultCharset() )
                    .fold(-1) { crc, byte ->
                        val next = table[((crc xor byte.toInt()) and 255)]
                        next xor (crc ushr 8)
                    }
                    .toLong() and 4294967295L
            }

            // The fold's Int is masked to its unsigned value, so for example -2 becomes
            // 4294967294. The same handle always gives the same key, so a slide saved on one visit
            // is found on the next.
            val checksum: Long = crc32hash( handle )
            // Set before the load so slide messages from the new page are saved under this
            // handle's key.
            handleChecksum = checksum

            // Parameters are appended in a fixed order: accessibility mode, version, tutorial,
            // resume page, dynamic data, then the caller's own query text.
            var url = "${baseUrl}stories/$publisherId/$handle?platform=android"

            val enabledServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

            // An enabled service whose id contains TalkBack, or the SDK's own accessibility
            // setting, turns on accessibility mode.
            val isAccessibilityEnabled = enabledServices.any { service -> service.id.contains("TalkBack") }

            if (isAccessibilityEnabled || ContextUtils.isAccessibilityModeEnabled( applicationContext )) {
                url += "&accessibility_mode=true"
            }

            url += "&version=2.4.5"

            val key = ConfigKeys.tutorialPresentedKey()

            val instance = PrefsStore.instance
            val tutorialPresented = instance.getString( key )

            // The tutorial flag is sent only when the stored value equals the text "null". Storing
            // "presented" at once keeps later launches from sending it again.
            if (tutorialPresented == "null") {
                url += "&show_tutorial=true"
                instance.putString( key, "presented")
            }

            // Resume text saved for this checksum is appended as it stands, after an ampersand.
            val arg = StoryResumeStore.getInstance().getPageParam(checksum)

            if (arg != null) {
                url += "&$arg"
            }

            extras.getParcelableArrayList<CyteZoDynamicData>( ConfigKeys.dynamicDataKey() )
                ?.toTypedArray()
                ?.let { data ->
                    val params = ContextUtils.encodeDynamicData(data)
                    // Dynamic data is added only when encoding yields a value.
                    if ( params != null ) {
                        url += "&dynamic-data=$params"
                    }
                }

            val addParams = extras.getString( ConfigKeys.queryParamsKey() )

            // Extra query text is appended unescaped, so it must already be in key=value form.
            if ( addParams != null ) {
                url += "&$addParams"
            }

            AppLogger.log("Launch by Handle: $url")

            webView.loadUrl(url)
        }
    }

    /**
     * A null or false argument pauses without touching the controls; only true also hides them.
     * The empty callbacks ignore the script result.
     */
    private fun pauseStoryPlayback(hideControls: Boolean?) {
        if (hideControls == true) {
            webView.evaluateJavascript(
                "window.cytezo.helpers.pauseStoryAndHideControls()") { }
        } else {
            webView.evaluateJavascript(
                "window.cytezo.helpers.pauseStory()"
            ) { }
        }
    }

    /**
     * Only true passes an argument to the page function; null and false call it with none.
     */
    private fun resumeStoryPlayback(showControls: Boolean?) {
        if (showControls == true) {
            webView.evaluateJavascript(
                "window.cytezo.helpers.resumeStoryAndShowControls($showControls)"
            ) { }
        } else {
            webView.evaluateJavascript(
                "window.cytezo.helpers.resumeStoryAndShowControls()"
            ) { }
        }
    }

    override fun onResume() {

        super.onResume()

        // The client learns about visibility before playback resumes, and onPause does the
        // reverse.
        customWebViewClient.setPageVisible(true)
        resumeStoryPlayback(null)
    }

    override fun onPause() {

        super.onPause()

        customWebViewClient.setPageVisible( false )
        pauseStoryPlayback(null)
    }

    override fun onEnterAnimationComplete() {

        super.onEnterAnimationComplete()

        // Attached once the enter animation ends, when the web view's width and height are laid
        // out and can size the gesture. The first lambda pauses without hiding the controls, the
        // second resumes, and the last finishes the activity.
        SwipeGestureHandler().attach(
            webView,
            INITIAL_INDEX,
            webView.width.toFloat(),
            webView.height.toFloat(),
            null,
            { pauseStoryPlayback(false) },
            { resumeStoryPlayback(null) }
        ) {
            finish()
        }
    }

    /**
     * Stores the seen record and reports it. It then tells the SDK listener, passing a Story built
     * from the id alone with empty text, the default kind and -1, and -1 as the position.
     */
    private suspend fun storySeen(storyId: Long) {

        SeenEntity( storyId ).also { event ->

            storiesRepository.saveSeenEvent( event )

            StoryAnalytics.storySeen( event )
        }

        StorySdk.instance.storyListener?.onStoryViewed( Story( StoryEntity.create( storyId, "", ItemKind.DEFAULT, -1L ) ), -1 )
    }

    /**
     * Stores a presentation record for the story, then reports the same event to analytics.
     */
    private suspend fun storyStarted(storyId: Long) {

        PresentationEntity( storyId ).let { event ->

            storiesRepository.saveEvent( event )

            StoryAnalytics.storyStarted(event)
        }
    }

    override fun onDestroy() {

        // The web view is unset when onCreate closed early, so it is released only if it was
        // assigned.
        if (::webView.isInitialized) {
            webView.release()
        }

        if (StorySdk.isInitialized()) {
            // Clearing the controller keeps the SDK from calling into this destroyed activity.
            StorySdk.instance.pendingPlaybackController = null
        }

        super.onDestroy()
    }

    internal companion object {
        const val INITIAL_INDEX = 0
    }
}
