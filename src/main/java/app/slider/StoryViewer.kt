/*
 * Hosts a paged story viewer inside a fragment. A ViewPager2 shows one page per story, built from
 * a Bundle of arguments and the StoryRegistry story list, with ad items spliced in according to
 * the widget's ad config. Calls from story pages arrive through the StoryJavaScriptBridge object
 * and the StoryEventListener object. These move the pager, change mute state, store key-value
 * pairs in PrefsStore and forward analytics. Every broadcast to the registered StoryCallbacks
 * pages carries the shared currentIndex. Arguments stored by updateArguments are applied by
 * refreshStoryViewer only once onCreateView has assigned viewPager2, and onDestroyView undoes the
 * registrations made on the SDK and the pager.
 */
package app.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.view.descendants
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.analytics.StoryAnalytics
import config.StoriesFilterConfig
import mapper.StoriesMapper
import app.model.AdProvider
import app.model.BrowserType
import app.model.ChangeScope
import app.model.ItemKind
import app.model.MuteState
import app.model.StoryFilter
import app.model.StoryType
import app.model.CyteZoDynamicData
import app.reporting.ErrorReporter
import app.stories.StoriesRepository
import app.stories3.Environment
import app.stories3.R
import app.stories3.SdkError
import app.stories3.StorySdk
import app.stories3.StoryViewListener
import app.support.ConfigKeys
import app.support.PrefsStore
import app.support.ThemeConfiguration
import app.support.applyThemeConfiguration
import app.util.AppLogger
import ads.AdsConfigEntity
import ads.PresentationEntity
import com.calbedex.android_sdk.db.relation.CustomAd
import app.content.Story
import com.calbedex.android_sdk.network.model.CustomAdItem
import com.calbedex.android_sdk.network.model.ErrorEvent
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import app.util.setStoryAsSeen
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registered with the system AccessibilityManager in onCreate and onCreateView, so turning
 * accessibility on or off reaches every page through onAccessibilityStateChanged.
 */
@SuppressLint("ClickableViewAccessibility")
class StoryViewer : Fragment(), AccessibilityManager.AccessibilityStateChangeListener {
    private val tag = "StoryViewer"
    /**
     * Read from the "experience_type" argument. SHORTS turns the pager vertical and makes
     * advanceStory hand progression to the pages instead of moving the pager.
     */
    private var experienceType: StoryType? = null
    private var listener: StoryViewListener? = null
    /**
     * Cleared by updateArguments when a new story id arrives and set by the first onStoryLoaded
     * after that, so pages get one onPageSelected per argument change.
     */
    private var resumed = false
    /**
     * Arguments last accepted by updateArguments; refreshStoryViewer does nothing while this is
     * empty.
     */
    private var bundle: Bundle = Bundle()

    /**
     * Pager position shared by all handlers. It is -1 until refreshStoryViewer sets the index of
     * the requested story, and stays -1 if that story is not in the list.
     */
    internal val  currentIndex = AtomicInteger(-1)
    internal lateinit var storiesRepository: StoriesRepository
    /**
     * Pages registered through addScrollablePage. Each broadcast in this class (slide progress,
     * mute, key actions, accessibility) walks this list in insertion order.
     */
    internal val scrollablePages = ArrayList<StoryCallbacks>()
    internal lateinit var sliderAdapter: StoryPagerAdapter
    /**
     * Cleared in onDestroyView so that attachListeners registers the SDK hooks again for the next
     * view.
     */
    private var listenersAttached = false
    /**
     * Set once an enabled ad config is loaded. It makes onStoryPageSelected report positions that
     * skip ad pages.
     */
    private var hasAdStories = false
    private var accessibilityManager: AccessibilityManager? = null
    /**
     * Index seen at the previous scroll-state change. A different currentIndex means the page
     * changed between two state changes.
     */
    private var lastPosition: Int? = null
    /**
     * Id of the story on the selected page, written by onStoryPageSelected. updateArguments
     * compares incoming ids with it, and reportError uses it to find the story URL.
     */
    internal var storyId = -1L
    private var storyKey: String? = null
    /**
     * Latch that lets one key press act only once: it is set on the first handled event and
     * cleared by the next ACTION_UP.
     */
    private var keyHandled = false
    /**
     * True while a page has taken over swiping through onPreventSwipe; handleTouch clears it on
     * finger up or cancel.
     */
    private var scrollable = false
    /**
     * When set, close only notifies the listener and leaves the fragment in place.
     */
    private var closeSuppressed = false
    /**
     * Copied from the "item_mark_as_seen" argument each time arguments are applied; false when the
     * key is absent.
     */
    var markAsSeen = false
        private set

    internal fun addScrollablePage(scrollablePage: StoryCallbacks) {
        scrollablePages.add(scrollablePage)
    }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            val index = currentIndex.get()
            // lastPosition is null at the first state change, so nothing is marked then. Example:
            // moving from page 2 to page 3, a state change after onPageSelected(3) sees
            // lastPosition 2 and currentIndex 3, so every StoryPageFragment child gets
            // markStoryChanged(2).
            lastPosition?.let {
                if (it != index && isAdded && !isDetached) {
                    try {
                        // childFragmentManager throws IllegalStateException when the fragment has
                        // no host. The isAdded check and the catch keep the scroll callback from
                        // crashing: a failure is logged and reported instead.
                        childFragmentManager.fragments.forEach { fragment ->
                            val fragmentHolder = fragment as? StoryPageFragment
                            fragmentHolder?.markStoryChanged(it)
                        }
                    } catch (e: Exception) {
                        Log.e(tag, e.message, e)
                        reportError(
                            "$tag Exception",
                            e.message ?: "Fragment exception onPageScrollStateChanged",
                            e,
                        )
                    }
                }
            }
            // Updated even when nothing was marked, so the next comparison starts from the current
            // page.
            lastPosition = index
            scrollablePages.forEach {
                it.onSlideProgress(state, index)
            }
        }

        override fun onPageSelected(position: Int) {
            // Stored before onStoryPageSelected runs, so anything reached from there reads the new
            // position.
            currentIndex.set(position)
            onStoryPageSelected(position)
        }
    }

    /**
     * Receives calls from story page content. Each handler either updates this viewer's state or
     * forwards the call to the pages, the SDK listeners or the repository.
     */
    private val fragmentEventsCallback: StoryJavaScriptBridge = object : StoryJavaScriptBridge() {
        override fun onStoryStarted(storyId: Long) {
            // Saved and reported inside lifecycleScope, so the work is dropped if the fragment is
            // destroyed first.
            lifecycleScope.launch {
                val event = PresentationEntity(storyId = storyId)
                storiesRepository.saveEvent(event)
                StoryAnalytics.storyStarted(event)
            }
        }

        override fun onStorySlideOpen(message: JSONObject) {
            super.onStorySlideOpen(message)
            // Every page gets the message with the current position and the total item count, ads
            // included.
            scrollablePages.forEach {
                it.sendStoryData(message, currentIndex.get(), sliderAdapter.stories.size)
            }
        }

        override fun onPreventSwipe() {
            // Blocks pager swipes and marks the story visible until handleTouch sees the finger
            // lift or the gesture cancel.
            scrollable = true
            viewPager2.isUserInputEnabled = false
            scrollablePages.forEach { it.setStoryVisible(true) }
        }

        override fun onOpenPrevStory() {
            super.onOpenPrevStory()
            // navigate back
            goToPreviousStory()
        }

        override fun onOpenNextStory() {
            super.onOpenNextStory()
            advanceStory()
        }

        override fun onAdLoaded(message: JSONObject) {
            super.onAdLoaded(message)
            // Reports the adapter item at the current index together with that index.
            StorySdk.instance.eventListener?.onStoryEvent(
                sliderAdapter.stories[currentIndex.get()],
                currentIndex.get()
            )
        }

        // Reports the failure for the current page, then advances past it through openNextStory.
        override fun onAdFailed(message: JSONObject) {
            super.onAdFailed(message)
            onAdLoadFailed()
        }

        override fun onStorageClear(key: String) {
            // PrefsStore backs all three storage calls, so onStorageSet, onStorageGet and this
            // handler share the same keys.
            PrefsStore.instance.remove(key)
        }

        override fun onStorageSet(key: String, value: String) {
            PrefsStore.instance.putString(key, value)
        }

        override fun onStorageGet(key: String, reqId: Long) {
            // The value goes back to every StoryPageFragment child with reqId, so the requesting
            // page can match the reply to its request.
            val value = PrefsStore.instance.getString(key)
            try {
                if (isAdded && !isDetached) {
                    childFragmentManager.fragments.forEach { fragment ->
                        val fragmentHolder = fragment as? StoryPageFragment
                        fragmentHolder?.passStorageValue(key, value, reqId)
                    }
                }
            } catch (e: Exception) {
                Log.e(tag, e.message, e)
                reportError("$tag Exception", e.message ?: "Fragment exception storageGet", e)
            }
        }

        override fun onStoryClosed(message: JSONObject) {
            super.onStoryClosed(message)
            // Both "widget" and "story" must be present, otherwise nothing happens. When both are
            // present, onSlideChanged closes the viewer and reports the switch.
            val widgetId = if (message.has("widget")) message.getLong("widget") else null
            widgetId?.let { widget ->
                val storyId = if (message.has("story")) message.getLong("story") else null
                storyId?.let { story ->
                    slideEventListener.onSlideChanged(widget, story)
                }
            }
        }

        override fun onStoryUnmuted(message: JSONObject) {
            super.onStoryUnmuted(message)
            // Kept on the shared AudioControl, so the M key toggles relative to the state the page
            // last reported.
            sliderAdapter.audioControl.state = MuteState.UNMUTED
        }

        override fun onStoryMuted(message: JSONObject) {
            super.onStoryMuted(message)
            sliderAdapter.audioControl.state = MuteState.MUTED
        }

        override fun onShareStory(storyId: Long, url: String) {
            shareStory(storyId, url)
        }

        override fun onStoryLoaded(message: JSONObject) {
            super.onStoryLoaded(message)
            // Only the first load after updateArguments re-sends onPageSelected for the current
            // index; later loads skip it.
            if (!resumed) {
                scrollablePages.forEach { it.onPageSelected(currentIndex.get()) }
            }
            resumed = true
        }

        override fun onStorySeen(message: JSONObject) {
            AppLogger.Companion.log(message.toString())
            // A message without "story" gives null, which markStorySeen ignores.
            val storyId = if (message.has("story")) message.getLong("story") else null
            markStorySeen(storyId)
        }
    }

    /**
     * Handed to the pager adapter through a WeakReference. Pages use it to drive navigation,
     * playback broadcasts and pager input.
     */
    internal val slideEventListener = object : StoryEventListener {
        override fun onSlideChanged(widgetId: Long, newStoryId: Long) {
            // Closing comes first, so the viewer is dismissed before the analytics event. The
            // storyListener callback fires only if the new story is in the adapter.
            close()
            StoryAnalytics.slideChanged(widgetId, newStoryId)
            sliderAdapter.stories.find { it.entity.storyId == newStoryId }?.let {
                StorySdk.instance.storyListener?.onStoryOpened(it)
            }
        }

        override fun openNextStory() {
            // Routed through the bridge so that SDK-triggered advances follow the same path as
            // page requests, including the SHORTS handling in advanceStory.
            fragmentEventsCallback.onOpenNextStory()
        }

        override fun onStoryPause() {
            scrollablePages.forEach {
                it.onStoryChanged(currentIndex.get())
            }
        }

        override fun onStoryFinished() {
            scrollablePages.forEach { it.onStoryCompleted(currentIndex.get()) }
        }

        // True only when storyIndex equals the last index of the adapter's list.
        override fun canScrollSlide(storyIndex: Int): Boolean {
            return storyIndex == sliderAdapter.stories.size - 1
        }

        override fun onDragStart() {
            // Swipes stay off while a page drags; onDragEnd turns them back on.
            viewPager2.isUserInputEnabled = false
        }

        override fun onDragEnd() {
            viewPager2.isUserInputEnabled = true
        }

        override fun onForwardTouch(event: MotionEvent) {
            (activity as? StoryViewerActivity)?.onTouchEvent(event)
        }

        override fun isTalkBackOn(): Boolean {
            val enabledServices = accessibilityManager?.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK
            )
            // Example: a null or empty list gives false, and a list with a service whose id
            // contains "TalkBack" gives true.
            return !enabledServices.isNullOrEmpty() && enabledServices.any { it.id.contains("TalkBack") }
        }
    }

    fun suppressClose() {
        // No code here clears this flag, so it stays set for the fragment's lifetime.
        closeSuppressed = true
    }

    fun onKeyEvent(event: KeyEvent?): Boolean? {
        // A null event, the back key, the volume keys and unmapped keys return null; keys acted on
        // return false.
        val keyCode = event?.keyCode ?: return null
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return null
        }
         // Example: holding M sends repeated ACTION_DOWN events. The first one toggles mute and
         // sets the latch, the repeats return false, and ACTION_UP clears the latch for the next
         // press.
         if (keyHandled) {
            if (event.action == KeyEvent.ACTION_UP) {
                keyHandled = false
            }
            return false // ignore further events until the current key is released
        }
        keyHandled = true
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume keys unmute the pages only when the audio config asks for it. They still
                // set the latch and return null.
                if (sliderAdapter.audioControl.unmuteOnOutput) {
                    scrollablePages.forEach { it.showSlide(MuteState.UNMUTED, currentIndex.get()) }
                }
                return null
            }

            KeyEvent.KEYCODE_M -> {
                // The new state goes to the pages through showSlide. AudioControl.state itself
                // changes only in onStoryMuted and onStoryUnmuted, or when refreshStoryViewer
                // replaces the AudioControl.
                val state =
                    if (sliderAdapter.audioControl.state == MuteState.UNMUTED) MuteState.MUTED
                    else MuteState.UNMUTED
                scrollablePages.forEach { it.showSlide(state, currentIndex.get()) }
            }

            KeyEvent.KEYCODE_SPACE -> {
                scrollablePages.forEach { it.onStoryViewed(currentIndex.get()) }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // The left and right arrows reuse the listener's pause and finish broadcasts for
                // the current index.
                slideEventListener.onStoryPause()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                slideEventListener.onStoryFinished()
            }

            KeyEvent.KEYCODE_ESCAPE -> {
                close()
            }

            else -> return null
        }
        return false
    }

    /**
     * Assigned in onCreateView. Code that can run before that point checks isInitialized first.
     */
    private lateinit var viewPager2: ViewPager2

    /**
     * Registers the SDK tracker and playback controller at most once per view, and only when the
     * SDK is initialized.
     */
    private fun attachListeners() {
        // Returns before touching the flag when the SDK is not initialized, so a later call can
        // still register.
        if (!StorySdk.isInitialized()) return
        if (!listenersAttached) {
            // Both objects are built from this fragment and stay on the SDK until onDestroyView
            // sets them to null.
            StorySdk.instance.eventTracker = AnalyticsForwarder(this)
            StorySdk.instance.pendingPlaybackController = ViewerPlaybackController(this)
            listenersAttached = true
        }
    }

    fun refreshStoryViewer() {
        // Needs a non-empty bundle and the pager. onCreateView calls this again, so arguments that
        // arrived earlier are applied once the view exists.
        if (bundle.isEmpty() || !::viewPager2.isInitialized) return
        lifecycleScope.launch {
            // The block runs in lifecycleScope while the lifecycle is at least CREATED.
            lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                val data = bundle
                // apply theme configuration
                val themeConfig =
                    data.getParcelable<ThemeConfiguration>(ConfigKeys.themeConfigurationKey())
                // requireActivity throws IllegalStateException if the fragment has no activity at
                // this point.
                applyThemeConfiguration(themeConfig, requireActivity().window)

                markAsSeen = data.getBoolean("item_mark_as_seen", false)
                // When a key is missing, the default of 0 stands; a storyId of 0 then matches only
                // a story whose id is 0.
                val widgetId = data.getLong(ConfigKeys.widgetIdKey(), 0)
                val storyId = data.getLong("id", 0)
                val safeAreaTopPadding =
                    data.getInt(ConfigKeys.safeAreaTopPaddingKey(), 0)
                val safeAreaBottomPadding =
                    data.getInt(ConfigKeys.safeAreaBottomPaddingKey(), 0)
                storyKey = data.getString(ConfigKeys.queryParamsKey())
                experienceType = StoryType.fromValue(data.getString("experience_type"))

                // SHORTS pages stack vertically and, on API 28 and above, may draw into the
                // short-edge display cutout. Other types slide horizontally with a cube transform.
                if (experienceType == StoryType.SHORTS) {
                    viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        requireActivity().window.attributes.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                } else {
                    viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                    viewPager2.canScrollVertically(-1)
                    viewPager2.setPageTransformer(CubePageTransformer())
                }
                sliderAdapter.storyType = experienceType
                val widgetConfig = data.getParcelable<StoriesFilterConfig>(ConfigKeys.widgetConfigKey())
                // Entries of any other type are dropped; a missing array leaves items null.
                sliderAdapter.items = data.getParcelableArray(ConfigKeys.dynamicDataKey())?.mapNotNull { dynamicData ->
                    dynamicData as? CyteZoDynamicData
                }?.toTypedArray()
                val audioBehaviour = data.getString(
                    ConfigKeys.audioBehaviourKey(),
                    ChangeScope.APPLY_CHANGE_FOR_SINGLE_STORY.value
                )
                val urlPresBehaviour = data.getString(
                    ConfigKeys.urlPresentationBehaviourKey(),
                    BrowserType.EXTERNAL_BROWSER.value
                )
                // valueOf throws IllegalArgumentException when the stored string matches no
                // constant name. The same holds for the ChangeScope and MuteState lookups below.
                sliderAdapter.urlPresentationBehaviour = BrowserType.valueOf(urlPresBehaviour)
                val defaultState = data.getString(
                    ConfigKeys.audioDefaultStateKey(),
                    MuteState.UNMUTED.value
                )
                val unmuteOnOutput =
                    data.getBoolean(ConfigKeys.audioUnmuteOnOutputKey(), true)
                // A new AudioControl replaces the old one on each refresh, so the mute state
                // returns to the configured default.
                sliderAdapter.audioControl = AudioControl(
                    ChangeScope.valueOf(audioBehaviour),
                    MuteState.valueOf(defaultState),
                    unmuteOnOutput,
                    widgetId
                )
                // Rebuilt for this widget and filter. Bridge handlers such as onStoryStarted use
                // it afterwards.
                storiesRepository =
                    StoriesRepository(
                        widgetId,
                        widgetConfig,
                        StorySdk.instance.database
                    )
                // Ads are inserted into this list before it is handed to the adapter.
                val stories = StoryRegistry.getInstance().stories
                val adConfig = storiesRepository.loadAdConfig(widgetId)
                // A missing or disabled ad config leaves hasAdStories unchanged and adds no ads.
                if (adConfig != null) {
                    sliderAdapter.adsSettings = adConfig
                    if (adConfig.isEnabled) {
                        hasAdStories = true
                        if (adConfig.provider == AdProvider.CUSTOM) {
                            val adItems =
                                data.getParcelableArray(ConfigKeys.customAdsKey())
                            adItems?.let { events ->
                                val items = events.map {
                                    (it as CustomAd).toStory()
                                }
                                insertAds(stories, items.toTypedArray(), adConfig)
                            }
                        } else if (adConfig.provider == AdProvider.CYTEZO) {
                            val adItems =
                                data.getParcelableArray(ConfigKeys.adsKey())
                            adItems?.let { events ->
                                val items = events.map {
                                    // Every ad item is mapped with an empty second argument and
                                    // the ALL filter value.
                                    val mapper = StoriesMapper(
                                        widgetId,
                                        "",
                                        StoryFilter.ALL.value
                                    )
                                    Story(mapper.map(it as CustomAdItem))
                                }
                                insertAds(stories, items.toTypedArray(), adConfig)
                            }
                        } else {
                            // Neither a custom nor a CyteZo provider: builds maxCount blank
                            // published AD items.
                            val items = (0 until adConfig.maxCount).map {
                                val mapper =
                                    StoriesMapper(widgetId, "", StoryFilter.ALL.value)
                                val jsonObject =
                                    JSONObject().put("published", true)
                                        .put("storyType", ItemKind.AD)
                                Story(mapper.map(CustomAdItem.fromJson(jsonObject)))
                            }
                            insertAds(stories, items.toTypedArray(), adConfig)
                        }
                    }
                }
                // Set to -1 when the requested id is not in the list.
                val pageIndex =
                    stories.indexOfFirst { story -> story.entity.storyId == storyId }
                sliderAdapter.safeAreaTopPadding = safeAreaTopPadding
                sliderAdapter.safeAreaBottomPadding = safeAreaBottomPadding
                // All adapter fields are set before the posted block attaches the adapter.
                sliderAdapter.stories = stories
                sliderAdapter.selectedIndex = pageIndex
                sliderAdapter.storyKey = storyKey
                currentIndex.set(pageIndex)

                // Posted to the view's queue, so the adapter and the start position are applied
                // after this block returns. Passing false jumps straight to the page without
                // animation.
                viewPager2.post {
                    viewPager2.adapter = sliderAdapter
                    viewPager2.setCurrentItem(currentIndex.get(), false)
                }
                // An empty list dismisses the viewer right away.
                if (stories.isEmpty()) {
                    close()
                }
            }
        }
    }

    /**
     * The bridge object handed to the pages.
     */
    internal fun getJavaScriptInterface() = fragmentEventsCallback

    internal fun removeScrollablePage(scrollablePage: StoryCallbacks) {
        scrollablePages.remove(scrollablePage)
    }

    fun updateArguments(bundle: Bundle) {
        attachListeners()
        val storyIdentifier = bundle.getLong("id", 0L)
        // Example: storyId is -1 before any page is shown, so a bundle with id 42 triggers a
        // refresh. Sending 42 again while story 42 is selected is ignored. A bundle without "id"
        // reads as 0.
        val isStoryChanged = storyIdentifier != storyId
        if (isStoryChanged) {
            resumed = false
            this.bundle = bundle
            refreshStoryViewer()
        }
    }

    fun setStoryViewerListener(listener: StoryViewListener) {
        this.listener = listener
    }

    override fun onAccessibilityStateChanged(enabled: Boolean) {
        // Pages get audio enabled only when accessibility is on and TalkBack is among the enabled
        // services.
        val update = enabled && slideEventListener.isTalkBackOn()
        scrollablePages.forEach { it.setAudioEnabled(update) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the SDK, the fragment removes itself and sliderAdapter is never initialized.
        if (!StorySdk.isInitialized()) {
            close()
            return
        }
        accessibilityManager =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
                    as AccessibilityManager
        accessibilityManager?.addAccessibilityStateChangeListener(this)
        // The adapter holds the event listener only weakly.
        sliderAdapter = StoryPagerAdapter(this, WeakReference(slideEventListener))
        attachListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView: View =
            inflater.inflate(R.layout.fragment_story_viewer, container, false)

        val background = StorySdk.instance.backgroundColor
        fragmentView.setBackgroundColor(background)
        viewPager2 = fragmentView.findViewById<ViewPager2>(R.id.pager).apply {
            // Keeps one page on each side of the current one created.
            offscreenPageLimit = 1
            // A view built again takes the adapter that still holds the pages, not saved state.
            isSaveEnabled = false
        }
        viewPager2.registerOnPageChangeCallback(pageChangeListener)
        (viewPager2.descendants.firstOrNull { it is RecyclerView } as? RecyclerView)?.apply {
            isFocusable = false
            isNestedScrollingEnabled = false
        }
        val gestureOverlayView = fragmentView.findViewById<GestureOverlayView>(R.id.gestures)
        // Gestures on the overlay go to a GestureForwarder built from this fragment.
        gestureOverlayView.addOnGestureListener(GestureForwarder(this))
        // onDestroyView removes these; a view built again registers them anew.
        accessibilityManager?.addAccessibilityStateChangeListener(this)
        attachListeners()
        // Applies any arguments that updateArguments stored before the view existed.
        refreshStoryViewer()
        return fragmentView
    }

    override fun onDestroyView() {
        // cleanup & disconnect listeners
        listener = null
        accessibilityManager?.removeAccessibilityStateChangeListener(this)
        if (::viewPager2.isInitialized) {
            viewPager2.unregisterOnPageChangeCallback(pageChangeListener)
            // The next refreshStoryViewer attaches the adapter again.
            viewPager2.adapter = null
        }
        if (StorySdk.isInitialized()) {
            // The SDK hooks are cleared only while the SDK is initialized, which avoids touching
            // the instance otherwise.
            StorySdk.instance.pendingPlaybackController = null
            StorySdk.instance.eventTracker = null
        }
        listenersAttached = false
        super.onDestroyView()
    }

    @SuppressLint("CommitTransaction")
    fun close() {
        // parentFragmentManager throws IllegalStateException when the fragment is not attached.
        // The catch logs that and any other failure, and onDismissed is skipped if the removal
        // throws.
        try {
            if (!closeSuppressed) {
                parentFragmentManager.beginTransaction().remove(this).commit()
            }
            // Called even when closeSuppressed kept the fragment in place.
            listener?.onDismissed()
        } catch (error: Exception) {
            Log.e(tag, error.message, error)
        }
    }

    fun handleTouch(event: MotionEvent?): Boolean {
        // A null event returns true with no changes; every path returns true.
        val action = event?.action ?: return true
        // Ends a takeover begun by onPreventSwipe: swipes come back and the pages are told the
        // story is no longer held visible.
        if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && scrollable) {
            scrollable = false
            viewPager2.isUserInputEnabled = true
            scrollablePages.forEach { attachable -> attachable.setStoryVisible(false) }
        }
        return true
    }

    private fun reportError(type: String, message: String, e: Exception) {
        // Finds the current story by storyId so its URL can be attached; an empty URL is sent when
        // none matches.
        val story = StoryRegistry.getInstance().stories.find {
            it.entity.storyId == storyId
        }
        var accountId = ""
        var environment: Environment? = null
        // Without the SDK, the account id stays empty and the environment stays null.
        if (StorySdk.isInitialized()) {
            environment = StorySdk.instance.environment
            accountId = StorySdk.instance.getStoredAccountId()
        }
        val endpoint = story?.entity?.url.orEmpty()
        val errorEvent = ErrorEvent().also {
            it.type = type
            it.message = message
            it.stackTrace = e.stackTraceToString()
            it.accountId = accountId
            it.url = endpoint
        }
        // storyId is also sent as a string, which is "-1" before any page has been selected.
        ErrorReporter().report(errorEvent, environment, storyId.toString())
    }

    private fun insertAds(
        stories: ArrayList<Story>,
        adItems: Array<Story>,
        config: AdsConfigEntity
    ) {
        // Positions are computed against the list as it grows, so earlier insertions count.
        // Example: with startAdsAt 2, frequency 3, maxCount 2, four stories and three ads, ad 0
        // goes to index 2 (size becomes 5). Ad 1 goes to index 5, which equals the size, so it is
        // appended. Ad 2 stops the loop because its index reaches maxCount.
        for ((index, item) in adItems.withIndex()) {
            val insertIndex = config.startAdsAt + (config.frequency * index)
            // A position past the end also stops the loop, so all later ads are dropped.
            if (stories.size < insertIndex || index >= config.maxCount) break
            stories.add(insertIndex, item)
        }
    }

    private fun onAdLoadFailed() {
        // The failing item is identified as the adapter item at the current index. Navigation then
        // moves on as if the page had asked for the next story.
        StorySdk.instance.eventListener?.onError(
            SdkError(
                type = SdkError.ErrorType.AD_LOAD_FAILED,
                objectType = SdkError.ObjectType.ADS,
                objectId = sliderAdapter.stories[currentIndex.get()].entity.storyId,
                message = "Failed to display ad",
                error = null
            )
        )
        slideEventListener.openNextStory()
    }

    private fun onStoryPageSelected(pageIndex: Int) {
        // Indexes StoryRegistry's list by the pager position.
        val stories = StoryRegistry.getInstance().stories
        val story = stories[pageIndex]
        // With ads present, ad pages are not reported, and story pages report their position among
        // stories only. Example: for items [story, ad, story, ad, story] with page 4 selected, the
        // ads at 3 and 1 are subtracted, so onStoryDisplayed gets 2.
        if (hasAdStories) {
            // index should depend on how many ads are before slide
            if (story.entity.storyType == ItemKind.DEFAULT) {
                var index = pageIndex // visible item index
                (pageIndex downTo 0).forEach { i ->
                    val storyAt = stories[i]
                    if (storyAt.entity.storyType == ItemKind.AD) index--
                }
                listener?.onStoryDisplayed(story.entity, index)
            }
        } else {
            listener?.onStoryDisplayed(story.entity, pageIndex)
        }
        // Recorded for every page, ads included, so updateArguments and reportError see the latest
        // selection.
        storyId = story.entity.storyId
    }

    private fun advanceStory() {
        // For SHORTS, progression is left to the pages with auto-advance on, and the pager is not
        // moved.
        if (experienceType == StoryType.SHORTS) {
            scrollablePages.forEach { it.resumeStoryWithAutoAdvance(true) }
            return
        }
        val current = currentIndex.get()
        // Example: with five items, current 4 closes the viewer, while current 3 moves to 4 with
        // animation. With no adapter, itemCount is 0, so any position closes.
        val itemCount = viewPager2.adapter?.itemCount ?: 0
        if (current < itemCount - 1) {
            // incrementAndGet updates the shared index before setCurrentItem; onPageSelected then
            // stores the same value.
            viewPager2.setCurrentItem(currentIndex.incrementAndGet(), true)
        } else {
            close()
        }
    }

    private fun goToPreviousStory() {
        // Going back from the first page dismisses the viewer instead.
        if (currentIndex.get() > 0) {
            viewPager2.setCurrentItem(currentIndex.decrementAndGet(), true)
        } else {
            close()
        }
    }

    private fun markStorySeen(storyId: Long?) {
        storyId?.let {
            // Runs in lifecycleScope, so a destroyed fragment drops the pending write.
            lifecycleScope.launch {
                setStoryAsSeen(storyId)
            }
        }
    }

    private fun shareStory(storyId: Long, endPointUrl: String) {
        // Sends the URL as plain text through the system chooser, with no chooser title.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, endPointUrl)
        startActivity(Intent.createChooser(intent, null))
        // After the chooser starts, storyListener is told the story closed, but only if the story
        // is in the adapter.
        sliderAdapter.stories.firstOrNull { it.entity.storyId == storyId }?.let {
            StorySdk.instance.storyListener?.onStoryClosed(it)
        }
    }
}
