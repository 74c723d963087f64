/*
 * Hosts a full-screen pager of stories and routes every playback, navigation and storage request
 * between the pages, the SDK singleton and local storage. Stories come from the intent bundle and
 * a shared registry; ad stories may be inserted at computed positions, and only then is the
 * adapter attached and the chosen page shown. Pages register themselves in scrollablePages, and
 * key presses, JavaScript bridge calls, SDK playback commands and pager scroll events are all
 * broadcast to that list with the current index. currentIndex is the shared position: the page
 * callback sets it on selection, and the bridge moves it when it opens the previous or next story.
 * onDestroy detaches the pager callback, the adapter and the hooks installed on the SDK in
 * onCreate.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ads.AdsConfigEntity
import ads.PresentationEntity
import ads.SeenEntity
import app.analytics.StoryAnalytics
import app.base.BaseActivity
import config.StoriesFilterConfig
import com.calbedex.android_sdk.db.relation.CustomAd
import app.content.Story
import app.util.AppLogger
import mapper.StoriesMapper
import app.model.AdProvider
import app.model.BrowserType
import app.model.ChangeScope
import app.model.ItemKind
import app.model.MuteState
import app.model.ResumeMode
import app.model.CyteZoDynamicData
import app.model.StoryFilter
import app.model.StoryType
import app.model.Visibility
import com.calbedex.android_sdk.network.model.CustomAdItem
import app.slider.AudioControl
import app.slider.CubePageTransformer
import app.slider.StoryCallbacks
import app.slider.StoryEventListener
import app.slider.StoryJavaScriptBridge
import app.slider.StoryPageFragment
import app.slider.StoryPagerAdapter
import app.slider.StoryRegistry
import app.stories.StoriesRepository
import app.stories3.EventTracker
import app.stories3.LayoutIds
import app.stories3.PlaybackController
import app.stories3.SdkError
import app.stories3.StorySdk
import app.stories3.ViewIds
import app.support.ConfigKeys
import app.support.PrefsStore
import app.support.ThemeConfiguration
import app.support.applyThemeConfiguration
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acts both as the pages' event listener and as an accessibility-state listener, so it can switch
 * page audio when TalkBack is turned on or off.
 */
@SuppressLint("ClickableViewAccessibility")
class SliderActivity : BaseActivity(), StoryEventListener,
    AccessibilityManager.AccessibilityStateChangeListener {

    /**
     * Read from the intent bundle; when false, seen events from pages are still reported to the
     * story listener but are not saved or sent to analytics.
     */
    private var markAsSeen: Boolean = false
    /**
     * Set by the first non-back key event and cleared by the next key-up, so one press is handled
     * once and its repeats and release are swallowed.
     */
    private var keyEventInProgress: Boolean = false
    /**
     * Set by onPreventSwipe and cleared by handleGesture when the finger lifts or the gesture is
     * cancelled.
     */
    private var gestureInProgress: Boolean = false
    /**
     * Index seen at the last scroll-state change; null until the first change.
     */
    private var previousPage: Int? = null
    /**
     * Becomes true on the first onStoryLoaded from the bridge, so only that first load triggers
     * onPageSelected on the pages.
     */
    private var pageLoaded: Boolean = false
    /**
     * Taken from the query-params entry of the intent bundle and handed to the adapter as
     * storyKey.
     */
    private var sourceId: String? = null

    private lateinit var sliderAdapter: StoryPagerAdapter
    private lateinit var viewPager2: ViewPager2
    private lateinit var storiesRepository: StoriesRepository
    private lateinit var accessibilityManager: AccessibilityManager

    /**
     * Pages add and remove themselves through the two methods below; every broadcast in this class
     * loops over this list.
     */
    private val scrollablePages = ArrayList<StoryCallbacks>()
    /**
     * Starts at -1 and is set to the selected story's index once stories are loaded; -1 also
     * remains when the requested story id is not found.
     */
    private var currentIndex = AtomicInteger(-1)
    /**
     * SHORTS gives a vertical pager and makes "next story" resume the current page instead of
     * moving the pager; any other value gives a horizontal cube-transformed pager.
     */
    private var experienceType: StoryType? = null

    internal fun addScrollablePage(scrollablePage: StoryCallbacks) {
        scrollablePages.add(scrollablePage)
    }

    internal fun removeScrollablePage(scrollablePage: StoryCallbacks) {
        scrollablePages.remove(scrollablePage)
    }

    /**
     * Tells every registered page through onStoryChanged with the current index; the left D-pad
     * key also arrives here.
     */
    override fun onStoryPause() {
        for (page in scrollablePages) {
            page.onStoryChanged(currentIndex.get())
        }
    }

    /**
     * Closes the screen with its shared-element transition first, then reports the change to
     * analytics and, if a story with that id is in the adapter, tells the SDK story listener it
     * was opened. Stories are matched by storyId, the first match wins.
     */
    override fun onSlideChanged(widgetId: Long, storyId: Long) {
        supportFinishAfterTransition()
        StoryAnalytics.slideChanged(widgetId, storyId)
        val foundStory = sliderAdapter.stories.firstOrNull { it.entity.storyId == storyId }
        if (foundStory != null) {
            StorySdk.instance.storyListener?.onStoryOpened(foundStory)
        }
    }

    /**
     * Back is always passed on unchanged. For any other key the first event is handled and sets
     * keyEventInProgress; the following events return false without being handled until a key-up
     * clears the flag.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        event?.let {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event)
            }
            if (keyEventInProgress) {
                if (event.action == KeyEvent.ACTION_UP) {
                    keyEventInProgress = false
                }
                return false
            }
            keyEventInProgress = true
            when (event.keyCode) {
                // Left D-pad pauses by way of onStoryPause; right D-pad completes the current
                // story on every page.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    onStoryPause()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Forward button
                    onStoryFinished()
                    return false
                }
                // With unmuteOnOutput set, a volume key unmutes every page; no return here, so the
                // event still falls through to the default dispatch and the system changes the
                // volume.
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (sliderAdapter.audioControl.unmuteOnOutput) {
                        for (page in scrollablePages) {
                            page.showSlide(MuteState.UNMUTED, currentIndex.get())
                        }
                    }
                }
                // M toggles mute: UNMUTED becomes MUTED, and anything else, MUTED included,
                // becomes UNMUTED.
                KeyEvent.KEYCODE_M -> {
                    val newValue = if (sliderAdapter.audioControl.state == MuteState.UNMUTED) {
                        MuteState.MUTED
                    } else {
                        MuteState.UNMUTED
                    }
                    for (page in scrollablePages) {
                        page.showSlide(newValue, currentIndex.get())
                    }
                    return false
                }
                KeyEvent.KEYCODE_SPACE -> {
                    for (page in scrollablePages) {
                        page.onStoryViewed(currentIndex.get())
                    }
                    return false
                }
                KeyEvent.KEYCODE_ESCAPE -> {
                    // This code is for the ESC button
                    openStoryOrFinish()
                    return false
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * This is true only when storyIndex equals the last index: 4 for five stories.
     */
    override fun canScrollSlide(storyIndex: Int): Boolean {
        return storyIndex == sliderAdapter.stories.size - 1
    }

    /**
     * Hands the page's touch to the activity's own touch handling.
     */
    override fun onForwardTouch(event: MotionEvent) {
        onTouchEvent(event)
    }

    override fun onStoryFinished() {
        for (page in scrollablePages) {
            page.onStoryCompleted(currentIndex.get())
        }
    }

    /**
     * Pager swiping is turned off while a page reports a drag, so the drag does not also turn the
     * page; onDragEnd turns it back on.
     */
    override fun onDragStart() {
        viewPager2.isUserInputEnabled = false
    }

    /**
     * Takes the same path as the bridge's next-story request, so SHORTS and paged stories behave
     * alike.
     */
    override fun openNextStory() {
        cytezoJavaScriptInterface.onOpenNextStory()
    }

    override fun onDragEnd() {
        viewPager2.isUserInputEnabled = true
    }

    /**
     * Page audio is enabled only when accessibility is on and a TalkBack service is among the
     * enabled ones.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        val value = enabled && isTalkBackOn()
        for (page in scrollablePages) {
            page.setAudioEnabled(value)
        }
    }

    override fun isTalkBackOn(): Boolean {
        // FEEDBACK_ALL_MASK sets every feedback-type bit, so services of all feedback types are
        // listed. The result is true only if one of their ids contains "TalkBack".
        return accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.id.contains("TalkBack") }
    }

    /**
     * Only an up or cancel event ends a swipe block begun by onPreventSwipe: pager input returns
     * and pages are told setStoryVisible(false). Other events change nothing; the result is always
     * true.
     */
    private fun handleGesture(event: MotionEvent?): Boolean {
        if ((event?.action == MotionEvent.ACTION_CANCEL || event?.action == MotionEvent.ACTION_UP) &&
            gestureInProgress
        ) {
            gestureInProgress = false
            viewPager2.isUserInputEnabled = true
            for (page in scrollablePages) {
                page.setStoryVisible(false)
            }
        }
        return true
    }

    /**
     * Callbacks from page content: sharing, key-value storage, mute state, load and close notices,
     * navigation, swipe blocking, ad results and seen/started events.
     */
    internal val cytezoJavaScriptInterface: StoryJavaScriptBridge =
        object : StoryJavaScriptBridge() {

            // Shows the system share chooser with the link as plain text, then tells the story
            // listener the story was closed if its id is in the adapter.
            override fun onShareStory(storyId: Long, link: String) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, link)
                startActivity(Intent.createChooser(intent, null))
                val foundStory = sliderAdapter.stories.firstOrNull { it.entity.storyId == storyId }
                if (foundStory != null) {
                    StorySdk.instance.storyListener?.onStoryClosed(foundStory)
                }
            }

            // The value is read once and sent to every StoryPageFragment currently in the fragment
            // manager; calledRef is passed back so the page that asked can match the answer.
            override fun onStorageGet(key: String, calledRef: Long) {
                val value = PrefsStore.instance.getString(key)
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment is StoryPageFragment) {
                        fragment.passStorageValue(key, value, calledRef)
                    }
                }
            }

            override fun onStorageSet(key: String, data: String) {
                PrefsStore.instance.putString(key, data)
            }

            override fun onStorageClear(key: String) {
                PrefsStore.instance.remove(key)
            }

            // Records the new mute state on the shared AudioControl so key M and volume keys
            // toggle from it.
            override fun onStoryMuted(json: JSONObject) {
                super.onStoryMuted(json)
                sliderAdapter.audioControl.state = MuteState.MUTED
            }

            override fun onStoryUnmuted(json: JSONObject) {
                super.onStoryUnmuted(json)
                sliderAdapter.audioControl.state = MuteState.UNMUTED
            }

            override fun onStoryLoaded(json: JSONObject) {
                super.onStoryLoaded(json)
                if (!pageLoaded) {
                    for (page in scrollablePages) {
                        page.onPageSelected(currentIndex.get())
                    }
                }
                pageLoaded = true
            }

            // The slide-change path runs only when the JSON has both a widget and a story id;
            // otherwise nothing beyond the base call happens.
            override fun onStoryClosed(json: JSONObject) {
                super.onStoryClosed(json)
                if (json.has("widget")) {
                    val widgetId = json.getLong("widget")
                    if (json.has("story")) {
                        val storyId = json.getLong("story")
                        onSlideChanged(widgetId, storyId)
                    }
                }
            }

            // Example: at index 2 the counter becomes 1 and the pager animates there. At index 0
            // the back dispatcher handles it, so the first story's "previous" leaves the screen.
            override fun onOpenPrevStory() {
                super.onOpenPrevStory()
                if (currentIndex.get() > 0) {
                    viewPager2.setCurrentItem(currentIndex.decrementAndGet(), true)
                } else {
                    onBackPressedDispatcher.onBackPressed()
                }
            }

            // Example with 5 pager items: at index 3 the counter becomes 4 and the pager moves; at
            // index 4 the screen finishes. With no adapter the count is 0, so it finishes.
            override fun onOpenNextStory() {
                super.onOpenNextStory()
                if (experienceType == StoryType.SHORTS) {
                    for (page in scrollablePages) {
                        page.resumeStoryWithAutoAdvance(true)
                    }
                } else {
                    val viewItemCount = viewPager2.adapter?.itemCount ?: 0
                    val currentValue = currentIndex.get()
                    if (currentValue < viewItemCount - 1) {
                        viewPager2.setCurrentItem(currentIndex.incrementAndGet(), true)
                    } else {
                        finishAfterTransition()
                    }
                }
            }

            // Blocks pager swiping and shows the pages' story state until handleGesture sees the
            // gesture end.
            override fun onPreventSwipe() {
                gestureInProgress = true
                viewPager2.isUserInputEnabled = false
                for (page in scrollablePages) {
                    page.setStoryVisible(true)
                }
            }

            // Reports an ad-load error carrying the current story's id, then moves on as if "next"
            // had been requested.
            override fun onAdFailed(json: JSONObject) {
                super.onAdFailed(json)
                StorySdk.instance.eventListener?.let {
                    val storyId = sliderAdapter.stories[currentIndex.get()].entity.storyId
                    it.onError(
                        SdkError(
                            type = SdkError.ErrorType.AD_LOAD_FAILED,
                            objectType = SdkError.ObjectType.ADS,
                            objectId = storyId,
                            message = "Failed to display ad",
                            error = null
                        )
                    )
                }
                onOpenNextStory()
            }

            // Reports the current story and its index to the SDK event listener.
            override fun onAdLoaded(json: JSONObject) {
                super.onAdLoaded(json)
                StorySdk.instance.eventListener?.let {
                    it.onStoryEvent(
                        sliderAdapter.stories[currentIndex.get()],
                        currentIndex.get()
                    )
                }
            }

            // Each page gets the slide JSON together with the current index and the total story
            // count.
            override fun onStorySlideOpen(json: JSONObject) {
                super.onStorySlideOpen(json)
                for (page in scrollablePages) {
                    page.sendStoryData(json, currentIndex.get(), sliderAdapter.stories.size)
                }
            }

            // The story id comes from the JSON's "story" field; without it nothing is saved or
            // reported. Saving runs in a coroutine tied to the activity lifecycle.
            override fun onStorySeen(json: JSONObject) {
                AppLogger.log(json.toString())
                val storyId = if (json.has("story")) json.getLong("story") else null
                storyId?.let {
                    lifecycleScope.launch {
                        if (markAsSeen) {
                            val entity = SeenEntity(storyId = it)
                            storiesRepository.saveSeenEvent(entity)
                            StoryAnalytics.storySeen(entity)
                        }
                        val foundStory =
                            sliderAdapter.stories.firstOrNull { it.entity.storyId == storyId }
                        if (foundStory != null) {
                            StorySdk.instance.storyListener?.onStoryViewed(
                                foundStory,
                                sliderAdapter.stories.indexOf(
                                    foundStory
                                )
                            )
                        }
                    }
                }
            }

            // Saves a presentation event for the story and sends it to analytics.
            override fun onStoryStarted(storyId: Long) {
                lifecycleScope.launch {
                    val entity = PresentationEntity(
                        storyId = storyId
                    )
                    storiesRepository.saveEvent(entity)
                    StoryAnalytics.storyStarted(entity)
                }
            }
        }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        // Only the shared index is updated here; pages learn of it through scroll-state changes
        // and onStoryLoaded.
        override fun onPageSelected(position: Int) {
            currentIndex.set(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            // The local value shadows the field for the rest of this method.
            val currentIndex = currentIndex.get()
            // previousPage holds the index seen at the previous scroll-state change. When it
            // differs from the current one, every StoryPageFragment is told the page it left. On
            // the first change it is null, so nothing is marked.
            previousPage?.let {
                if (it != currentIndex) {
                    for (fragment in supportFragmentManager.fragments) {
                        if (fragment is StoryPageFragment) {
                            fragment.markStoryChanged(it)
                        }
                    }
                }
            }
            // Stored before the broadcast, so the next state change compares against this index.
            previousPage = currentIndex
            for (page in scrollablePages) {
                page.onSlideProgress(state, currentIndex)
            }
        }
    }

    /**
     * Flow: check the SDK, build views and listeners, install SDK hooks, then load stories in a
     * coroutine that attaches the adapter last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are built anew from the intent: restored ones would hold no story.
        super.onCreate(null)
        // Without an initialized SDK the screen closes before any view or field is set; onDestroy
        // relies on this with its isInitialized checks.
        if (!StorySdk.isInitialized()) {
            closeScreen()
            return
        }
        val screenBackground = StorySdk.instance.backgroundColor
        window.decorView.setBackgroundColor(screenBackground)
        setContentView(LayoutIds.sliderActivity)

        // Listen for accessibility state changes
        accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Removed again in onDestroy.
        accessibilityManager.addAccessibilityStateChangeListener(this)

        // Configure view pager
        sliderAdapter = StoryPagerAdapter(activity = this, eventListener = WeakReference(this))
        viewPager2 = findViewById(ViewIds.viewPager)
        // Keeps one page on each side of the visible one built.
        viewPager2.offscreenPageLimit = 1
        // Nor does the pager restore pages from before a rotation: the adapter builds them anew.
        viewPager2.isSaveEnabled = false

        // All four gesture callbacks go to handleGesture, which acts only on up and cancel.
        val overlay = findViewById<GestureOverlayView>(ViewIds.gestureOverlay)
        overlay.addOnGestureListener(object : GestureOverlayView.OnGestureListener {

            override fun onGesture(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureCancelled(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureEnded(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureStarted(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }
        })
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)
        // Nested scrolling is turned off on the pager's inner RecyclerView.
        viewPager2.children.firstOrNull { it is RecyclerView }?.let {
            (it as RecyclerView).isNestedScrollingEnabled = false
        }
        // SDK events are forwarded to every page with the current index; set to null again in
        // onDestroy.
        StorySdk.instance.eventTracker = object : EventTracker() {
            override fun trackEvent(title: String, description: String?, value: Double) {
                for (page in scrollablePages) {
                    page.trackEvent(currentIndex.get(), title, description, value)
                }
            }
        }
        // Lets the host app drive playback: FROM_BEGINNING resumes with auto-advance; any other
        // mode resumes without it.
        StorySdk.instance.pendingPlaybackController = object : PlaybackController() {
            override fun setPlaybackMode(mode: ResumeMode) {
                for (page in scrollablePages) {
                    page.resumeStoryWithAutoAdvance(mode == ResumeMode.FROM_BEGINNING)
                }
            }

            // HIDDEN controls pause the pages with true; any other visibility pauses them with
            // false.
            override fun setControlsVisibility(controlsVisibility: Visibility) {
                for (page in scrollablePages) {
                    page.pauseStory(controlsVisibility == Visibility.HIDDEN)
                }
            }

            // Routes through onSlideChanged for the current story, which also closes the screen;
            // nothing happens when no story is at the current index.
            override fun play() {
                val foundStory = sliderAdapter.stories.getOrNull(currentIndex.get())
                if (foundStory != null) {
                    onSlideChanged(foundStory.entity.widgetId, foundStory.entity.storyId)
                }
            }
        }

        // Load the stories from the intent data
        lifecycleScope.launch {
            // The block runs once the activity reaches CREATED and is cancelled when it is
            // destroyed.
            lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Without the data bundle no adapter is attached and the pager stays empty.
                intent?.let { value ->
                    val data = value.getBundleExtra(ConfigKeys.dataKey())
                    if (data != null) {
                        val configuration = data.getParcelable<ThemeConfiguration>(
                            ConfigKeys.themeConfigurationKey()
                        )
                        applyThemeConfiguration(configuration, window)
                        markAsSeen = data.getBoolean("item_mark_as_seen", false)
                        // Missing values default to 0; a story id of 0 that matches no story
                        // leaves selectedIndex at -1.
                        val widgetId = data.getLong(ConfigKeys.widgetIdKey(), 0)
                        val storyId = data.getLong("id", 0)
                        val leadingPadding = data.getInt(ConfigKeys.safeAreaTopPaddingKey(), 0)
                        val trailingPadding =
                            data.getInt(ConfigKeys.safeAreaBottomPaddingKey(), 0)

                        sourceId = data.getString(ConfigKeys.queryParamsKey())
                        experienceType = StoryType.fromValue(data.getString("experience_type"))
                        // SHORTS pages scroll vertically; on Android P and above the window also
                        // extends into the display cutout on short edges.
                        if (experienceType == StoryType.SHORTS) {
                            viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
                            // Cutout display mode
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                window.attributes.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            }
                        } else {
                            viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                            viewPager2.canScrollVertically(-1)
                            viewPager2.setPageTransformer(CubePageTransformer())
                        }
                        sliderAdapter.storyType = experienceType
                        val widgetConfig =
                            data.getParcelable<StoriesFilterConfig>(ConfigKeys.widgetConfigKey())
                        val items = data.getParcelableArray(ConfigKeys.dynamicDataKey())
                        // Entries that are not CyteZoDynamicData are dropped instead of
                        // failing.
                        sliderAdapter.items = items?.mapNotNull { parcel ->
                            if (parcel is CyteZoDynamicData) {
                                parcel
                            } else {
                                null
                            }
                        }?.toTypedArray()
                        // Audio and URL settings default to single-story audio changes, an
                        // external browser and unmuted audio, and unmute on volume keys defaults
                        // to true.
                        val audioBehaviour = data.getString(
                            ConfigKeys.audioBehaviourKey(),
                            ChangeScope.APPLY_CHANGE_FOR_SINGLE_STORY.value,
                        )
                        val urlBehaviour = data.getString(
                            ConfigKeys.urlPresentationBehaviourKey(),
                            BrowserType.EXTERNAL_BROWSER.value
                        )
                        sliderAdapter.urlPresentationBehaviour = BrowserType.valueOf(urlBehaviour)
                        val audioDefaultState = data.getString(
                            ConfigKeys.audioDefaultStateKey(),
                            MuteState.UNMUTED.value,
                        )
                        val audioOnOutput = data.getBoolean(
                            ConfigKeys.audioUnmuteOnOutputKey(),
                            true,
                        )
                        val audioControl = AudioControl(
                            behaviour = ChangeScope.valueOf(audioBehaviour),
                            state = MuteState.valueOf(audioDefaultState),
                            unmuteOnOutput = audioOnOutput,
                            widgetId = widgetId,
                        )
                        sliderAdapter.audioControl = audioControl
                        // The repository is built here, so saveSeenEvent and saveEvent need this
                        // block to have run first.
                        val database = StorySdk.instance.database
                        storiesRepository = StoriesRepository(
                            widgetId = widgetId,
                            filter = widgetConfig,
                            database = database
                        )
                        // Ads are inserted straight into the list the registry returns, before it
                        // becomes the adapter's list.
                        val stories = StoryRegistry.getInstance().stories
                        val adConfig = storiesRepository.loadAdConfig(widgetId)
                        if (adConfig != null) {
                            sliderAdapter.adsSettings = adConfig
                            // Ads are added only with a stored config that is enabled. CUSTOM and
                            // CYTEZO ads come from the intent; any other provider gets maxCount
                            // placeholder ad stories.
                            if (adConfig.isEnabled) {
                                when (adConfig.provider) {
                                    AdProvider.CUSTOM -> {
                                        // Each entry is cast to CustomAd; an entry of another type
                                        // throws.
                                        val customAds = data.getParcelableArray(
                                            ConfigKeys.customAdsKey(),
                                        )
                                        customAds?.let {
                                            val customAdsArray = customAds.map { item ->
                                                (item as CustomAd).toStory()
                                            }.toTypedArray()
                                            insertStories(stories, customAdsArray, adConfig)
                                        }
                                    }

                                    AdProvider.CYTEZO -> {
                                        val ads = data.getParcelableArray(
                                            ConfigKeys.adsKey(),
                                        )
                                        ads?.let {
                                            val array = ads.map { item ->
                                                StoriesMapper(
                                                    widgetId = widgetId,
                                                    internalTags = "",
                                                    contentType = StoryFilter.ALL.value
                                                ).map(item as CustomAdItem).run {
                                                    Story(this)
                                                }
                                            }.toTypedArray()
                                            insertStories(stories, array, adConfig)
                                        }
                                    }

                                    else -> {
                                        // Each placeholder is mapped from a JSON item marked
                                        // published and of kind AD.
                                        val fakeStories = Array(adConfig.maxCount) {
                                            StoriesMapper(
                                                widgetId,
                                                "",
                                                StoryFilter.ALL.value
                                            ).run {
                                                val adJson = JSONObject()
                                                    .put("published", true)
                                                    .put("storyType", ItemKind.AD)
                                                val entity = map(
                                                    CustomAdItem.fromJson(adJson)
                                                )
                                                Story(entity)
                                            }
                                        }
                                        insertStories(stories, fakeStories, adConfig)
                                    }
                                }
                            }
                        }
                        // Found after ads are inserted, so the index counts ad pages; -1 when no
                        // story has the requested id.
                        val selectedIndex = stories.indexOfFirst { it.entity.storyId == storyId }
                        sliderAdapter.safeAreaTopPadding = leadingPadding
                        sliderAdapter.safeAreaBottomPadding = trailingPadding
                        sliderAdapter.stories = stories
                        sliderAdapter.selectedIndex = selectedIndex
                        sliderAdapter.storyKey = sourceId
                        currentIndex.set(selectedIndex)
                        // Queued on the pager's message queue, so the adapter is attached after
                        // this block has set the stories and index.
                        viewPager2.post { scrollToCurrentPage() }
                        // An empty list closes the screen.
                        if (stories.isEmpty()) {
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions are startAdsAt + frequency × index in the list as it grows. Example: startAdsAt 2,
     * frequency 3, maxCount 3, 5 stories: ad 0 goes to 2 (size 6), ad 1 to 5 (size 7), and ad 2
     * would need 8, beyond size 7, so the loop stops.
     */
    private fun insertStories(
        stories: ArrayList<Story>,
        ads: Array<Story>,
        adConfig: AdsConfigEntity
    ) {
        for ((index, story) in ads.withIndex()) {
            val pos = adConfig.startAdsAt + (adConfig.frequency * index)
            // A position equal to the size is allowed and appends; stopping at the first
            // out-of-range ad leaves the later, larger positions unused.
            if (stories.size < pos || index >= adConfig.maxCount) {
                break
            }
            stories.add(pos, story)
        }
    }

    /**
     * Key ESC lands here. A current story goes through onSlideChanged, which finishes and reports
     * it; without one the screen just finishes.
     */
    fun openStoryOrFinish() {
        val foundStory = sliderAdapter.stories.getOrNull(currentIndex.get())
        if (foundStory != null) {
            onSlideChanged(
                foundStory.entity.widgetId,
                foundStory.entity.storyId,
            )
        } else {
            supportFinishAfterTransition()
        }
    }

    // Scroll to selected page
    private fun scrollToCurrentPage() {
        // Attaching the adapter here keeps the pager empty until the stories are ready; the jump
        // to the index is not animated.
        viewPager2.adapter = sliderAdapter
        viewPager2.setCurrentItem(currentIndex.get(), false)
    }

    override fun onDestroy() {
        // The page callback is unregistered and the adapter detached before super.onDestroy();
        // onCreate may have closed the screen before the views were set.
        if (::viewPager2.isInitialized) {
            viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
            viewPager2.adapter = null
            // Safe inside this check because the accessibility manager is set before the pager in
            // onCreate.
            accessibilityManager.removeAccessibilityStateChangeListener(this)
        }
        // Clears the hooks installed in onCreate, so the SDK no longer calls into this activity.
        if (StorySdk.isInitialized()) {
            StorySdk.instance.pendingPlaybackController = null
            StorySdk.instance.eventTracker = null
        }
        super.onDestroy()
    }
}
