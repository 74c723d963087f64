/*
 * Shows a theme-styled list of stories in a RecyclerView and opens StoryViewerActivity when an
 * item is picked or looked up by handle, id or index. init inflates the layout and wires the
 * adapter. loadStories collects the repository flow in this view's own lifecycleScope. On each
 * successful page it copies the page style into widgetTheme, sizes the widget with
 * setupWidgetSize, restyles it with applyTheme and passes the stories to the adapter. The many
 * setters only write into widgetTheme.themeSettings, and applyTheme is called only from a
 * successful page in loadStories. The host activity's window state, the cached widget height and
 * the display cutout are gathered here and passed to the viewer through a Bundle.
 */
package app.stories2

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ScrollingView
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.distinctUntilChanged

import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.AsymmetricGridLayoutManager

import app.model.AdPosition
import app.model.AdProvider
import app.model.BrowserType
import app.model.ChangeScope
import app.model.ControlsLayout
import app.model.Direction
import app.model.CyteZoDynamicData
import app.model.LayoutType
import app.model.LookupResult
import app.model.MuteState
import app.model.RestartPolicy
import app.model.StoryAdjustment
import app.model.TextDirection

import app.slider.StoryRegistry
import app.slider.StoryResumeStore

import app.state.LoadStatus

import app.stories.StoriesRepository
import app.stories.StoryResult

import app.support.ConfigKeys
import app.support.ContextUtils
import app.support.ThemeConfiguration
import app.support.isFullscreen
import app.support.isTranslucentNavigation
import app.support.isTranslucentStatus

import app.stories3.AnimationIds
import app.stories3.LayoutIds
import app.stories3.StorySdk
import app.stories3.PagerListener
import app.stories3.StyleableIds
import app.stories3.ViewIds

import ads.PresentationEntity
import ads.SeenEntity

import app.util.handleStorySeenThroughDeepLink

import response.AdsDataResponse

import app.registry.ViewRegistry

import config.StoriesFilterConfig

import app.theme.ThemeSettings
import app.theme.StoryFeaturedStyle
import app.theme.StoryTextStyle
import app.theme.TextAlignment
import app.theme.WidgetProperties
import app.theme.WidgetTheme
import app.theme.WidgetTitleStyle

import app.util.AppLogger

import com.calbedex.android_sdk.db.relation.CustomAd
import app.content.Story

import widget.WidgetLayout

import org.json.JSONObject

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A FrameLayout that is its own LifecycleOwner. Attaching moves the lifecycle to RESUMED.
 * Detaching moves it to DESTROYED when releaseAdapterAndRemoveObserversOnDetachingFromWindow is
 * true, which cancels lifecycleScope and every collection started in it; the next attach starts a
 * new lifecycle.
 */
internal class StoriesView : FrameLayout,
    LifecycleOwner,
    AccessibilityManager.AccessibilityStateChangeListener {

    /**
     * All lateinit views are assigned in init right after the layout is inflated, and the only
     * constructor shown calls init, so they are set before any public method can run.
     */
    private lateinit var flContainer: FrameLayout
    private lateinit var llContainer: LinearLayout
    private lateinit var mcvRoot: CardView
    private lateinit var progressBar: ProgressBar
    private lateinit var root: View
    private lateinit var tvErrorMsg: TextView
    private lateinit var tvTitle: TextView
    private lateinit var vHeaderBorder: View
    private lateinit var recycler: RecyclerView
    /**
     * The widgetLayout setter writes into this adapter. The property initializer sets the backing
     * field directly, so the setter never runs before init has created the adapter.
     */
    internal lateinit var storiesAdapter: StoriesAdapter
    private lateinit var widgetTheme: WidgetTheme
    private lateinit var accessibilityManager: AccessibilityManager
    /**
     * Replaced with a new repository on every loadStories call, including retries from the error
     * message.
     */
    internal lateinit var storyRepository: StoriesRepository

    /**
     * Snapshot of the host activity's status bar, navigation bar and fullscreen state, taken once
     * in init. It stays null when ContextUtils finds no activity, and it is passed to the viewer
     * as a parcelable.
     */
    private var themeConfiguration: ThemeConfiguration? = null
    var config: StoriesFilterConfig? = null
    /**
     * Filled asynchronously by the ads flow started in loadStories. A bundle built before that
     * flow emits a Success carries no ads entry.
     */
    private var adsHolder: AdsDataResponse? = null
    private var customAds: Array<CustomAd>? = null
    /**
     * Written only by setupAccessibilityButtons, and only for CAROUSEL layouts. While it is false,
     * updateNavArrows returns at once.
     */
    private var arrowsEnabled = false
    /**
     * Added to the viewer Intent when non-null. The default keeps the viewer activity out of the
     * recent-apps list.
     */
    private var intentFlags: Int? = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    var onSizeChangedCallback: ((w: Int, h: Int) -> Unit)? = null
    var sizeListener: PagerListener? = null
    /**
     * This is a var because a registry that has reached DESTROYED cannot be moved up again.
     * onAttachedToWindow swaps in a fresh one, and the lifecycle getter always returns the current
     * registry.
     */
    private var lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Captured in onAttachedToWindow on API 28 and above. buildStoryBundle reads its top and
     * bottom safe insets.
     */
    private var displayCutout: DisplayCutout? = null
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Set to true at the start of applyTheme and back to false at its end.
     */
    private val isRendering = AtomicBoolean(false)

    /**
     * If this is set to null, the adapter receives DYNAMIC but the field keeps null. Every FIXED
     * or DYNAMIC comparison in this class is then false.
     */
    var widgetLayout: WidgetLayout? = WidgetLayout.DYNAMIC
        set(value) {
            storiesAdapter.widgetLayout = value ?: WidgetLayout.DYNAMIC
            field = value
        }

    /**
     * When true, onAttachedToWindow applies the cached height in DYNAMIC layout. The first
     * successful page then switches the height to WRAP_CONTENT.
     */
    var useCachedHeightForInitialViewDisplaying = true
    var releaseAdapterAndRemoveObserversOnDetachingFromWindow = true

    /**
     * Backs widgetId. The id is part of the cached-height preference key and of the viewer bundle,
     * so changing it after attach makes the widget read another widget's stored height.
     */
    @Volatile
    private var widgetIdHolder = AtomicLong(0L)

    var widgetId: Long
        set(value) {
            widgetIdHolder.set(value)
        }
        get() = widgetIdHolder.get()

    /**
     * Each call builds a new WidgetProperties from the current widget style. When there is no
     * style, null is passed to resolveDimension for all three values.
     */
    val widgetProperties: WidgetProperties
        get() {
            val widgetStyle = widgetTheme.widgetStyle
            return WidgetProperties(
                ContextUtils.resolveDimension(widgetStyle?.itemWidth),
                ContextUtils.resolveDimension(widgetStyle?.itemHeight),
                ContextUtils.resolveDimension(widgetStyle?.itemSpacing)
            )
        }

    /**
     * Passes no AttributeSet, so ThemeSettings is built only from the defaults that
     * obtainStyledAttributes resolves.
     */
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    /**
     * Tapping the error text is the retry path. It runs the whole load again with a new repository
     * and a new collection.
     */
    private fun onErrorClicked(view: View) {
        loadStories()
    }

    /**
     * Matches on storyId rather than object equality, so a Story copy from elsewhere still finds
     * its row. Nothing happens when no row matches. The post defers the scroll until after the
     * current message.
     */
    fun setFocusOnStoryItem(story: Story) {
        val position = storiesAdapter.stories.indexOfFirst { it.entity.storyId == story.entity.storyId }
        if (position != -1) {
            post { scrollToItemAndFocus(position) }
        }
    }

    /**
     * scrollToPosition only asks for a layout. The 50 ms delay gives the recycler time to bind the
     * target row. If the holder is still missing or its view is not attached, the focus request is
     * dropped without a retry.
     */
    private fun scrollToItemAndFocus(position: Int) {
        // root is this view itself, because View.inflate with a non-null parent attaches to it and
        // returns the parent. This clears any focus inside the whole widget before moving it.
        root.clearFocus()
        recycler.scrollToPosition(position)
        recycler.postDelayed({
            val vh = recycler.findViewHolderForAdapterPosition(position)
            val itemView = vh?.itemView ?: return@postDelayed
            if (itemView.isAttachedToWindow) {
                recycler.findFocus()?.clearFocus()
                itemView.isFocusableInTouchMode = true
                itemView.requestFocus()
                itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }
        }, 50)
    }

    /**
     * Registered only on the recycler, which is a RecyclerView and therefore a ScrollingView, so
     * the cast holds. Arrows are refreshed before the SDK listener is told.
     */
    private fun onScrollChanged(
        view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
    ) {
        updateNavArrows()
        StorySdk.instance.storyListener?.onScroll(
            view = view as ScrollingView,
            widgetId = widgetId,
            scrollX = scrollX,
            scrollY = scrollY,
            oldScrollX = oldScrollX,
            oldScrollY = oldScrollY
        )
    }

    /**
     * Falls back to 50 when this widget id has no stored height yet, for example on the first
     * attach before any page has loaded.
     */
    private fun getCachedHeight(): Int {
        return StorySdk.instance.preferences.getInt("widget-$widgetId-height", 50)
    }

    /**
     * Returns an empty list instead of throwing when the adapter has not been created.
     */
    private fun getStoriesList(): List<Story> {
        return if (::storiesAdapter.isInitialized) storiesAdapter.stories else ArrayList()
    }

    /**
     * Pushes widgetTheme into the adapter, layout manager, card background, paddings, title,
     * header border, error text and progress bar. It reads the style, entity and config that
     * loadStories has just set.
     */
    private fun applyTheme() {
        isRendering.set(true)
        storiesAdapter.updateWidgetTheme(widgetTheme)
        setupAccessibilityButtons(isTalkBackEnabled())

        // Example: CAROUSEL gives a horizontal list. GRID with FIXED layout also gives a
        // horizontal list. GRID with AdjustFirstStoryHeight uses the asymmetric grid with its
        // height multiplier. Any other GRID uses GridLayoutManager with gridColumns spans.
        val layoutType = widgetTheme.layoutType
        recycler.layoutManager = when (layoutType) {
            LayoutType.CAROUSEL -> LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            LayoutType.GRID -> {
                if (widgetLayout == WidgetLayout.FIXED) {
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                } else {
                    when (val storyAdjustment = widgetTheme.themeSettings?.storyAdjustment) {
                        is StoryAdjustment.AdjustFirstStoryHeight -> {
                            AsymmetricGridLayoutManager(
                                context,
                                widgetTheme,
                                storiesAdapter,
                                storyAdjustment.heightMultiplier
                            )
                        }

                        else -> {
                            GridLayoutManager(
                                context,
                                widgetTheme.gridColumns,
                                widgetTheme.layoutType.index,
                                false
                            )
                        }
                    }
                }
            }
        }
        // A new drawable is built each time, so repeated calls do not stack old strokes or
        // colours.
        mcvRoot.background = GradientDrawable().apply {
            cornerRadius = widgetTheme.cornerRadius.toFloat()
            setStroke(widgetTheme.borderWidth, widgetTheme.borderColor)
            setColor(widgetTheme.backgroundColor)
        }
        // Insetting the inner container by the border width on every side keeps the content inside
        // the stroke, which GradientDrawable draws within its bounds.
        val borderMargin = widgetTheme.borderWidth
        llContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(borderMargin, borderMargin, borderMargin, borderMargin)
        }
        // Left padding applies only in FIXED or CAROUSEL layout, and right padding is always 0.
        // With clipToPadding off, items scroll through the padding instead of being cut at it.
        recycler.apply {
            clipToPadding = false
            setPadding(
                if (widgetLayout == WidgetLayout.FIXED) widgetTheme.horizontalPadding else if (widgetTheme.layoutType == LayoutType.CAROUSEL) widgetTheme.horizontalPadding else 0,
                widgetTheme.verticalPadding,
                0,
                widgetTheme.verticalPadding,
            )
        }
        tvTitle.apply {
            visibility = if (widgetTheme.showTitle) View.VISIBLE else View.GONE
            text = widgetTheme.titleText
            textSize = widgetTheme.titleTextSize.toFloat()
            contentDescription = "Stories title"
            setTextColor(widgetTheme.titleColor)
            ContextUtils.loadTypeface(context, widgetTheme.titleFontFamily)?.let { setTypeface(it) }
            gravity = when (widgetTheme.titleAlignment) {
                app.theme.TextAlignment.LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
                app.theme.TextAlignment.CENTER -> Gravity.CENTER
                app.theme.TextAlignment.RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
            }
            // Copies the current params so that the width and height set by the layout are kept
            // and only the margins change.
            layoutParams = LinearLayout.LayoutParams(layoutParams).apply {
                leftMargin = widgetTheme.horizontalPadding
                rightMargin = 0
                bottomMargin = 0
                topMargin = widgetTheme.verticalPadding
            }
        }

        // The divider is shown only under a visible title and with a positive height. Otherwise it
        // is GONE and takes no space.
        val headerBorderHeight = widgetTheme.headerBorderHeight
        if (widgetTheme.showTitle && headerBorderHeight > 0) {
            vHeaderBorder.apply {
                visibility = View.VISIBLE
                setBackgroundColor(widgetTheme.headerBorderColor)
                layoutParams = LinearLayout.LayoutParams(layoutParams).apply {
                    height = headerBorderHeight
                    topMargin = widgetTheme.verticalPadding
                }
            }
        } else {
            vHeaderBorder.visibility = View.GONE
        }

        tvErrorMsg.apply {
            setTextColor(widgetTheme.errorColor)
            setTextColor(widgetTheme.errorColor)
            ContextUtils.loadTypeface(context, widgetTheme.errorFontFamily)?.let { setTypeface(it) }
        }

        // A custom progress view brings its own look, so only the built-in bar is tinted.
        if (widgetTheme.customProgressBar == null) {
            progressBar.indeterminateDrawable.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    widgetTheme.progressColor,
                    BlendModeCompat.SRC_ATOP
                )
        }
        isRendering.set(false)
    }

    /**
     * The typed array must be read into ThemeSettings before recycle. The theme snapshot is taken
     * here, before any layout work, from the activity that hosts the context.
     */
    fun init(attributeSet: AttributeSet?, defStyleAttr: Int) {
        val typedArray =
            context.obtainStyledAttributes(attributeSet, StyleableIds.StoriesView, defStyleAttr, 0)

        ContextUtils.findActivity(context)?.run {
            themeConfiguration = ThemeConfiguration(
                navigationBarColor = window.navigationBarColor,
                isNavigationBarTranslucent = isTranslucentNavigation(),
                statusBarColor = window.statusBarColor,
                isStatusBarTranslucent = isTranslucentStatus(),
                isWindowFullScreen = isFullscreen()
            )
        }
        widgetTheme = WidgetTheme(themeSettings = ThemeSettings(typedArray))

        typedArray.recycle()

        root = View.inflate(context, LayoutIds.stories_view, this)

        recycler = root.findViewById(ViewIds.recycler)
        tvErrorMsg = root.findViewById(ViewIds.tvErrorMsg)
        tvTitle = root.findViewById(ViewIds.tvTitle)
        vHeaderBorder = root.findViewById(ViewIds.vHeaderBorder)
        progressBar = root.findViewById(ViewIds.progressBar)
        mcvRoot = root.findViewById(ViewIds.mcvRoot)
        llContainer = root.findViewById(ViewIds.llContainer)
        flContainer = root.findViewById(ViewIds.flContainer)
        accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        mcvRoot.elevation = 0f

        // Both item callbacks route back into this view: deep-link views go to
        // onDeepLinkStorySeen, and taps open the viewer at the tapped position.
        storiesAdapter = StoriesAdapter(
            onStorySeenThroughDeepLink = { onDeepLinkStorySeen(it) },
            onClick = { story, position, _ -> onStoryItemSelected(story, position) }
        ).apply {
            // PREVENT keeps RecyclerView from restoring saved layout-manager state, such as the
            // scroll position.
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT
        }

        recycler.apply {
            adapter = storiesAdapter
            setHasFixedSize(false)
            overScrollMode = View.OVER_SCROLL_NEVER
            // Nested scrolling is turned off, so scrolls in the list are not passed to a
            // nested-scrolling parent.
            isNestedScrollingEnabled = false
            setOnScrollChangeListener(::onScrollChanged)
        }
        tvErrorMsg.setOnClickListener(::onErrorClicked)
    }

    /**
     * indexOf uses equals, so the given Story must equal an element of the adapter's list. A null
     * story or a missing one reports NOT_FOUND without launching anything. On success the viewer
     * is started before onResult is called.
     */
    fun openStory(story: Story?, onResult: ((LookupResult) -> Unit)?) {
        val idx = storiesAdapter.stories.indexOf(story)
        val outcome = if (story != null && idx >= 0) {
            launchViewer(story, idx)
            LookupResult.SUCCESS
        } else {
            LookupResult.NOT_FOUND
        }
        onResult?.invoke(outcome)
    }

    /**
     * Takes the first story whose handle matches. Duplicate handles always resolve to the earliest
     * one.
     */
    fun openStoryByHandle(handle: String, onResult: ((LookupResult) -> Unit)?) {
        openStory(
            storiesAdapter.stories.firstOrNull { it.entity.handle == handle },
            onResult
        )
    }

    /**
     * Takes the first story with this storyId, then goes through openStory's equality check.
     */
    fun openStoryById(id: Long, onResult: ((LookupResult) -> Unit)?) {
        openStory(
            storiesAdapter.stories.firstOrNull { it.entity.storyId == id },
            onResult
        )
    }

    /**
     * getOrNull turns a negative or out-of-range index into NOT_FOUND instead of throwing.
     */
    fun openStoryByIndex(index: Int, onResult: ((LookupResult) -> Unit)?) {
        val story = storiesAdapter.stories.getOrNull(index)
        openStory(
            story,
            onResult
        )
    }

    /**
     * Counts only enabled services whose id contains "TalkBack". Any other screen reader returns
     * false.
     */
    fun isTalkBackEnabled(): Boolean {
        return accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any {
                it.id.contains("TalkBack")
            }
    }

    /**
     * apply() writes asynchronously, so a read right after it in another process may still see the
     * old value.
     */
    private fun setCachedHeight(height: Int) {
        StorySdk.instance.preferences.edit().putInt("widget-$widgetId-height", height).apply()
    }

    /**
     * Runs only for CAROUSEL layouts. Arrows are enabled when a screen reader is on or when the
     * controls layout is VERTICAL_CENTERED_CONTROLS. Each arrow lookup tolerates a missing view.
     */
    private fun setupAccessibilityButtons(isScreenReaderOn: Boolean) {
        if (widgetTheme.layoutType != LayoutType.CAROUSEL) {
            return
        }

        val controlsLayout = widgetTheme.themeSettings?.controlsLayout

        this.arrowsEnabled =
            isScreenReaderOn || controlsLayout == ControlsLayout.VERTICAL_CENTERED_CONTROLS

        // LEFT
        findViewById<AppCompatButton?>(ViewIds.leftArrowButton)?.apply {
            this@StoriesView.findViewById<FrameLayout?>(ViewIds.leftArrowContainer)?.isVisible = arrowsEnabled

            // The arrow image always gets a scroll action for accessibility services, whether or
            // not the arrows are enabled.
            this@StoriesView.findViewById<ImageView?>(ViewIds.leftArrowImageView)?.apply {
                contentDescription = "Swipe left"
                ViewCompat.setAccessibilityDelegate(
                    this,
                    SwipeAccessibilityAction("Swipe left", performer = {
                        recycler.smoothScrollBy(-this@StoriesView.width, 0)
                    })
                )
            }

            if (arrowsEnabled) {
                // With a screen reader on, the plain click listener is removed and the
                // accessibility delegate performs the scroll by one widget width. Without a screen
                // reader, a normal click scrolls.
                if (isScreenReaderOn) {
                    setOnClickListener(null)
                    contentDescription = "Swipe left"
                    ViewCompat.setAccessibilityDelegate(
                        this, SwipeAccessibilityAction("Swipe left", performer = {
                            recycler.smoothScrollBy(-this@StoriesView.width, 0)
                        })
                    )
                } else {
                    setOnClickListener(::scrollBackward)
                }
            }
        }

        // RIGHT
        findViewById<AppCompatButton?>(ViewIds.rightArrowButton)?.apply {
            this@StoriesView.findViewById<FrameLayout?>(ViewIds.rightArrowContainer)?.isVisible = arrowsEnabled

            this@StoriesView.findViewById<ImageView?>(ViewIds.rightArrowImageView)?.apply {
                contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(
                    this,
                    SwipeAccessibilityAction("Swipe right", performer = {
                        recycler.smoothScrollBy(this@StoriesView.width, 0)
                    })
                )
            }

            // The right button gets its delegate as soon as arrows are enabled. The screen-reader
            // branch then installs the same delegate a second time.
            if (arrowsEnabled) {
                contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(
                    this,
                    SwipeAccessibilityAction("Swipe right", performer = {
                        recycler.smoothScrollBy(this@StoriesView.width, 0)
                    })
                )
                if (isScreenReaderOn) {
                    setOnClickListener(null)
                    contentDescription = "Swipe right"
                    ViewCompat.setAccessibilityDelegate(
                        this, SwipeAccessibilityAction("Swipe right", performer = {
                            recycler.smoothScrollBy(this@StoriesView.width, 0)
                        })
                    )
                } else {
                    setOnClickListener(::scrollForward)
                }
            }
        }

        // Sets each arrow's visibility from the current scroll offset, so a list already scrolled
        // to the start hides the left arrow at once.
        updateNavArrows()
    }

    /**
     * Scrolls back by the full width of the widget, about one visible page of items.
     */
    private fun scrollBackward(view: View?) {
        recycler.smoothScrollBy(-width, 0)
    }

    private fun scrollForward(view: View?) {
        recycler.smoothScrollBy(width, 0)
    }

    /**
     * Directions other than RTL and LTR leave the recycler's layout direction unchanged.
     */
    private fun setWidgetDirection(direction: TextDirection) {
        when (direction) {
            TextDirection.RTL -> recycler.layoutDirection = View.LAYOUT_DIRECTION_RTL
            TextDirection.LTR -> recycler.layoutDirection = View.LAYOUT_DIRECTION_LTR
            else -> Unit
        }
    }

    // Computes the widget height from the theme and the loaded stories, caches it and applies it in FIXED layout.
    private fun setupWidgetSize(stories: List<Story>?) {
        // Images count only when the theme filters stories. Without any video or counted image,
        // the base height is used.
        val shouldLoadVideos = stories?.any { it.hasVideo() } == true
        val shouldLoadImages = widgetTheme.shouldFilterStories && stories?.any { it.hasImage() } == true

        val baseHeightPx = widgetTheme.baseHeight
        // Example: baseHeight 100 with a video and minItemHeight 120 gives 120. With mark-as-seen
        // on and maxItemHeight 110, max(110, 120) stays 120. An extraHeight of 10, added after the
        // let, gives 130.
        val height = when {
            shouldLoadVideos -> maxOf(widgetTheme.minItemHeight, baseHeightPx)
            shouldLoadImages -> baseHeightPx
            else -> baseHeightPx
        }.let { heightPx ->
            if (widgetTheme.markAsSeenEnabled)
                maxOf(widgetTheme.maxItemHeight, heightPx)
            else heightPx
        } + widgetTheme.extraHeight

        val topPaddingDp = widgetTheme.leftPaddingDp + 16
        val bottomPaddingDp = widgetTheme.rightPaddingDp + 16
        // The !! throws if resolveDimen cannot resolve these values. Each padding is 16 plus the
        // theme's left or right padding value.
        val topPadding = context.resolveDimen(topPaddingDp)!!
        val bottomPadding = context.resolveDimen(bottomPaddingDp)!!

        // Half a padding is reserved only when arrows point OUT. The larger of the image and video
        // reservations is the one added.
        val topArrowPadding =
            if (shouldLoadImages && widgetTheme.arrowDirection == Direction.OUT)
                topPadding / 2 else 0

        val bottomArrowPadding =
            if (shouldLoadVideos && widgetTheme.arrowDirection == Direction.OUT)
                bottomPadding / 2 else 0

        // The item height and vertical padding are doubled. Example: (130 + 8) * 2 = 276, plus
        // bottomPadding 16 gives 292, with no arrow space and no bottom spacing.
        val recyclerHeight = (height + widgetTheme.verticalPadding) * 2 +
                widgetTheme.bottomPadding +
                maxOf(topArrowPadding, bottomArrowPadding) +
                (if (widgetTheme.adPosition != AdPosition.INLINE && widgetTheme.hasBottomSpacing)
                    context.resolveDimen(widgetTheme.bottomSpacingDp)!!
                else 0)

        storiesAdapter.recyclerHeight = recyclerHeight

        // When resolveDimen returns null for the title size, the title adds 0 instead of failing.
        val heightWithTitle =
            if (widgetTheme.showTitle) {
                val titleSize = context.resolveDimen(widgetTheme.titleTextSize)
                titleSize?.let { it + widgetTheme.verticalPadding } ?: 0
            } else 0

        val headerBorderHeight = widgetTheme.headerBorderHeight
        val heightWithHeaderBorder =
            if (widgetTheme.showTitle && headerBorderHeight > 0) headerBorderHeight + widgetTheme.verticalPadding else 0

        // The border width is counted twice, top and bottom. For example, title 24, recyclerHeight 292,
        // no header border and border 2 give 320.
        val size = heightWithTitle + recyclerHeight + heightWithHeaderBorder + widgetTheme.borderWidth * 2

        // The size is stored even in DYNAMIC layout, so the next attach can show this height
        // before data arrives.
        setCachedHeight(size)

        // Only FIXED layout writes the heights and notifies listeners here. In other layouts the
        // notification comes from onSizeChanged after the real layout.
        if (widgetLayout == WidgetLayout.FIXED) {
            recycler.layoutParams.height = recyclerHeight
            layoutParams.height = size
            onSizeChangedCallback?.invoke(layoutParams.width, size)
            sizeListener?.onPageScrolled(layoutParams.width, size)
        }
    }

    /**
     * isInvisible keeps the recycler's space while the error text shows, so the widget does not
     * collapse on failure. The error text is also the retry button.
     */
    private fun updateLoadingState(status: LoadStatus) {
        recycler.isInvisible = status == LoadStatus.FAILED
        tvErrorMsg.isInvisible = status != LoadStatus.FAILED
        val visibility = if (status ==
            LoadStatus.LOADING
            && widgetTheme.isProgressBarShown)
            View.VISIBLE
        else
            View.GONE
        // A custom progress view replaces the built-in bar. Only one of the two is ever toggled,
        // and it is visible only while LOADING with the progress bar enabled.
        val customProgressBar = widgetTheme.customProgressBar
        if (customProgressBar != null)
            customProgressBar.visibility = visibility
        else
            progressBar.visibility = visibility
    }

    fun markAsSeen(seenEntity: SeenEntity) {
        storiesAdapter.moveSeenStoryToEnd(seenEntity)
    }

    fun refreshIfNeeded(start: Long, end: Long) {
        if (widgetTheme.layoutType == LayoutType.GRID && widgetLayout == WidgetLayout.DYNAMIC) return

        widgetId
    }

    /**
     * Besides filling the bundle, this replaces the process-wide StoryRegistry list with a copy of
     * the adapter's allStories. The last bundle built wins.
     */
    fun buildStoryBundle(story: Story, startIndex: Int): Bundle = Bundle().apply {
        putLong(ConfigKeys.widgetIdKey(), widgetId)
        // The bundle carries the ids of every loaded story, not just the ones displayed, so the
        // viewer can page past the maxStoriesCount limit.
        putLong("id", story.entity.storyId)
        putInt(ConfigKeys.indexKey(), startIndex)
        putLongArray(ConfigKeys.storiesKey(), storiesAdapter.storyIds)
        putBoolean("item_mark_as_seen", widgetTheme.markAsSeenEnabled)
        putString(ConfigKeys.queryParamsKey(), config?.toQueryParams())
        putString(ConfigKeys.urlPresentationBehaviourKey(), widgetTheme.themeSettings?.urlPresentationBehaviour?.value)
        putString(ConfigKeys.audioBehaviourKey(), widgetTheme.themeSettings?.behaviour?.value)
        putString(ConfigKeys.audioDefaultStateKey(), widgetTheme.themeSettings?.defaultState?.value)
        putString("experience_type", widgetTheme.widgetEntity?.experienceType?.name)
        // Autoplay defaults to true when there are no theme settings.
        putBoolean(ConfigKeys.audioUnmuteOnOutputKey(), widgetTheme.themeSettings?.autoplay ?: true)
        putParcelable(ConfigKeys.widgetConfigKey(), config)
        putParcelable(ConfigKeys.themeConfigurationKey(), themeConfiguration)
        // Safe-area insets are added only on API 28 and above, and only if a cutout was captured
        // on attach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            displayCutout?.run {
                putInt(ConfigKeys.safeAreaTopPaddingKey(), safeInsetTop)
                putInt(ConfigKeys.safeAreaBottomPaddingKey(), safeInsetBottom)
            }
        }
        widgetTheme.themeSettings?.dynamicData?.let {
            putParcelableArray(ConfigKeys.dynamicDataKey(), it.toTypedArray())
        }
        StoryRegistry.getInstance().stories = ArrayList(storiesAdapter.allStories)

        // Ads are included only once the ads flow has stored a response. Custom ads are included
        // whenever setCustomAds has been called.
        adsHolder?.ads?.let { ads ->
            putParcelableArray(ConfigKeys.adsKey(), ads.toTypedArray())
        }

        customAds?.let { ads ->
            putParcelableArray(ConfigKeys.customAdsKey(), ads)
        }
    }

    /**
     * The bundle is built first, which also fills StoryRegistry. The resume store is then told
     * about this widget before the activity starts. The reverse enter animation is chosen by the
     * theme, and the exit animation is always the same.
     */
    fun launchViewer(story: Story, startIndex: Int) {
        val bundle = buildStoryBundle(story, startIndex)

        StoryResumeStore.getInstance().startStory(
            widgetId,
            widgetTheme.themeSettings?.playbackOptions
        )

        Intent(context, StoryViewerActivity::class.java).apply {
            intentFlags?.let { flags ->
                addFlags(flags)
            }
            putExtra(ConfigKeys.dataKey(), bundle)
        }.also {
            val animIn = if (widgetTheme.isReverseAnimation) {
                AnimationIds.enterReverse
            } else {
                AnimationIds.enter
            }
            ActivityOptions.makeCustomAnimation(context, animIn, AnimationIds.exit).apply {
                context.startActivity(it, toBundle())
            }
        }
    }

    /**
     * Runs in this view's lifecycleScope, so the work is cancelled if the view is detached while
     * the release flag is on.
     */
    private fun onDeepLinkStorySeen(story: Story): Job =
        lifecycleScope.launch { handleStorySeenThroughDeepLink(story) }

    private fun onStoryItemSelected(story: Story, pos: Int) {
        launchViewer(story, pos)
    }

    /**
     * Has no effect when the theme has no settings. The defaults give unmuted audio with autoplay.
     */
    fun setBehaviour(
        behaviour: ChangeScope,
        defaultState: MuteState = MuteState.UNMUTED,
        autoplay: Boolean = true
    ) {

        widgetTheme.themeSettings?.apply {
            setBehaviour(behaviour)
            setDefaultState(defaultState)
            setAutoplay(autoplay)
        }
    }

    /**
     * Replaces an existing entry that equals the new data, as decided by CyteZoDynamicData's
     * equality, or appends it otherwise. Nothing happens when the settings or their list are null.
     */
    fun putDynamicIntegration(dynamicIntegrationId: String, data: JSONObject) {
        val newData = CyteZoDynamicData(dynamicIntegrationId, data)
        val existingIndex = widgetTheme.themeSettings?.dynamicData?.indexOf(newData) ?: -1
        if (existingIndex > -1) {
            widgetTheme.themeSettings?.dynamicData?.set(existingIndex, newData)
        } else {
            widgetTheme.themeSettings?.dynamicData?.add(newData)
        }
    }

    fun setDisplayFlag(flag: Boolean) {
        widgetTheme.themeSettings?.setDisplayFlag(flag)
    }

    /**
     * The flow emits Loading, Failed or a result with data. Each data result drives the sizing,
     * the theming, the adapter update, the listener callbacks and the ads loading in that order.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun loadStories() {
        val id = widgetId
        // The text direction is applied before loading, so the first layout already uses it.
        config?.textDirection()?.let(::setWidgetDirection)

        storyRepository =
            StoriesRepository(id, config, StorySdk.instance.database)

        // flowOn moves the repository work upstream onto the IO dispatcher, while onEach runs in
        // lifecycleScope on the main thread, where touching views is allowed. distinctUntilChanged
        // drops repeated equal results. flowWithLifecycle collects only while the lifecycle is at
        // least CREATED.
        storyRepository.loadData()
            .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED).distinctUntilChanged().flowOn(Dispatchers.IO)
            .onEach { loadResult ->
                when (loadResult) {
                    is StoryResult.Loading -> updateLoadingState(LoadStatus.LOADING)
                    is StoryResult.Failed -> updateLoadingState(LoadStatus.FAILED)
                    else -> {
                        updateLoadingState(LoadStatus.SUCCESS)
                        val response = loadResult.data
                        val page = response?.page
                        val stories = response?.stories

                        // The page's style, entity and config must be in widgetTheme before
                        // setupWidgetSize and applyTheme read them.
                        if (page != null) {
                            widgetTheme.setStyle(page.style)
                            widgetTheme.setWidgetEntity(page.widgetEntity)
                            widgetTheme.setWidgetConfig(page.config)
                            setupWidgetSize(stories)
                            // Once real data has arrived, the cached placeholder height is
                            // replaced by WRAP_CONTENT.
                            if (widgetLayout == WidgetLayout.DYNAMIC && useCachedHeightForInitialViewDisplaying)
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                            applyTheme()
                        }

                        val widgetEntity = page?.widgetEntity
                        // This local shadows the widgetId property. It comes from the page entity
                        // and is used only in the log line.
                        val widgetId = widgetEntity?.id

                        AppLogger.log(
                            "STORIES - widgetId: $widgetId : STORIES: ${
                                stories?.filter { it.badge != null }
                            }\n\n"
                        )

                        // A null limit becomes -1, meaning no limit. Example: a limit of 5 with 8
                        // stories shows the first 5, while ids and the full list still cover all
                        // 8.
                        val maxStoriesCount = widgetTheme.maxStoriesCount ?: -1
                        val storiesToLoad = if (maxStoriesCount != -1 && (stories?.size ?: 0) > maxStoriesCount)
                            stories?.subList(0, widgetTheme.maxStoriesCount!!) else stories
                        val ids = stories?.map { it.entity.storyId }?.toLongArray() ?: longArrayOf()

                        // The callback refreshes the arrows once the adapter has taken the new
                        // list.
                        storiesAdapter.updateStories(ids,
                            storiesToLoad, stories) { updateNavArrows() }

                        if (stories != null) {
                            // The listener gets the full list, not the trimmed one. onStoriesPage
                            // receives the widget id read at the start of loadStories.
                            StorySdk.instance.storyListener?.run {
                                onStoriesUpdated(stories)
                                onStoriesPage(id, stories)
                            }
                        }

                        // Ads are fetched only when enabled and not CUSTOM. Custom ads arrive
                        // through setCustomAds instead.
                        page?.adsConfig?.let { adsConfig ->
                            if (adsConfig.isEnabled && adsConfig.provider != AdProvider.CUSTOM) {
                                storyRepository.loadAds(adsConfig)
                                    .flowWithLifecycle(
                                        lifecycle,
                                        Lifecycle.State.CREATED
                                    )
                                    .distinctUntilChanged()
                                    .flowOn(Dispatchers.IO)
                                    .onEach { result ->
                                        if (result is StoryResult.Success) adsHolder = result.data
                                    }
                                    .launchIn(lifecycleScope)
                            }
                        }

                        // Measures with the current width and an unbounded height, so
                        // measuredHeight is the content height before the next layout pass. That
                        // value is sent to sizeListener.
                        recycler.measure(
                            View.MeasureSpec.makeMeasureSpec(recycler.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.UNSPECIFIED
                        )
                        val displayedHeight = recycler.measuredHeight
                        sizeListener?.onPageSelected(displayedHeight)
                        updateNavArrows()
                    }
                }
            }
            .launchIn(lifecycleScope)
    }

    fun setStoryEntity(presentationEntity: PresentationEntity) {
        storiesAdapter.updateStoryTime(presentationEntity)
    }

    fun setCustomAds(ads: Array<CustomAd>) {
        customAds = ads
    }

    /**
     * This setter and the ones below only write into themeSettings and do nothing when it is null.
     */
    fun setStoryFeaturedStyle(style: StoryFeaturedStyle) {
        widgetTheme.themeSettings?.setStoryFeaturedBorderColor(style.borderColor)
        widgetTheme.themeSettings?.setStoryFeaturedBorderWidth(style.borderWidth)
        widgetTheme.themeSettings?.setStoryFeaturedTextColor(style.textColor)
        widgetTheme.themeSettings?.setStoryFeaturedBackgroundColor(style.backgroundColor)
    }

    fun setStoryImageBorderColor(color: Int) {
        widgetTheme.themeSettings?.setStoryImageBorderColor(color)
    }

    fun setStoryImageBorderSize(size: Int) {
        widgetTheme.themeSettings?.setStoryImageBorderSize(size)
    }

    fun setStoryTextStyle(storyTextStyle: StoryTextStyle) {
        widgetTheme.themeSettings?.setStoryTextSize(storyTextStyle.sizeRes)
        widgetTheme.themeSettings?.setStoryTextColor(storyTextStyle.colorRes)
        widgetTheme.themeSettings?.setStoryTextFont(storyTextStyle.fontRes)
        widgetTheme.themeSettings?.setStoryTextAlignment(storyTextStyle.alignmentRes)
    }

    fun setStoryTitleHorizontalPadding(padding: Int) {
        widgetTheme.themeSettings?.setStoryTitleHorizontalPadding(padding)
    }

    fun setURLPresentationBehaviour(behaviour: BrowserType) {
        widgetTheme.themeSettings?.setUrlPresentationBehaviour(behaviour)
    }

    // Sets the widget background color.
    fun setWidgetBackgroundColor(color: Int) {
        widgetTheme.themeSettings?.setWidgetBackgroundColor(color)
    }

    fun setWidgetBorderColor(color: Int) {
        widgetTheme.themeSettings?.setWidgetBorderColor(color)
    }

    /**
     * The radius goes through resolveDimension and is converted to Float. A null result is passed
     * on as null.
     */
    fun setWidgetBorderRadius(radius: Int) {

        widgetTheme.themeSettings?.setWidgetBorderRadius(
            ContextUtils.resolveDimension(radius)?.toFloat()
        )
    }

    fun setWidgetBorderWidth(width: Int) {
        widgetTheme.themeSettings?.setWidgetBorderWidth(width)
    }

    fun setWidgetHorizontalSpacing(spacing: Int) {
        widgetTheme.themeSettings?.setWidgetHorizontalSpacing(spacing)
    }

    /**
     * The view is stored in the settings and also added centered in flContainer.
     * updateLoadingState then shows or hides it instead of the built-in bar.
     */
    fun setProgressBarView(view: View) {
        widgetTheme.themeSettings?.setProgressBarView(view)

        flContainer.addView(
            view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            })
    }

    fun setWidgetScrollNavigationOptions(behaviour: ControlsLayout) {
        widgetTheme.themeSettings?.setWidgetScrollNavigationOptions(behaviour)
    }

    fun setWidgetTitleBorderColor(color: Int) {
        widgetTheme.themeSettings?.setWidgetTitleBorderColor(color)
    }

    fun setWidgetTitleBorderWidth(width: Int) {
        widgetTheme.themeSettings?.setWidgetTitleBorderWidth(width)
    }

    fun setWidgetTitleStyle(widgetTitleStyle: WidgetTitleStyle) {

        widgetTheme.themeSettings?.setWidgetTitleText(widgetTitleStyle.textRes)
        widgetTheme.themeSettings?.setWidgetTitleColor(widgetTitleStyle.colorRes)
        widgetTheme.themeSettings?.setWidgetTitleSize(widgetTitleStyle.sizeRes)
        widgetTheme.themeSettings?.setWidgetTitleAlignment(widgetTitleStyle.alignmentRes)
        widgetTheme.themeSettings?.setWidgetTitleFont(widgetTitleStyle.fontRes)

    }

    fun setWidgetVerticalSpacing(spacing: Int) {
        widgetTheme.themeSettings?.setWidgetVerticalSpacing(spacing)
    }

    fun setPlaybackOptions(behaviour: RestartPolicy) {
        widgetTheme.themeSettings?.setPlaybackOptions(behaviour)
    }

    fun setGridCollectionViewBehavior(behaviour: StoryAdjustment) {
        widgetTheme.themeSettings?.setGridBehaviour(behaviour)
    }

    /**
     * Arrows follow TalkBack specifically: accessibility turning on with another service still
     * counts as screen reader off.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        setupAccessibilityButtons(enabled && isTalkBackEnabled())
    }

    /**
     * This pairs with onDetachedFromWindow. It restores the lifecycle, the registrations and the
     * adapter that detaching removed, then applies the cached height before data arrives.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED)
            lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        ViewRegistry.register(this)
        accessibilityManager.addAccessibilityStateChangeListener(this)
        // Detaching with the release flag on sets the adapter to null, so it is put back here.
        if (::recycler.isInitialized && ::storiesAdapter.isInitialized && recycler.adapter == null)
            recycler.adapter = storiesAdapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets is available because the view is now attached.
            displayCutout = rootWindowInsets.displayCutout
        }
        // FIXED layout always takes the cached height. DYNAMIC takes it only when
        // useCachedHeightForInitialViewDisplaying is on, and otherwise keeps its current height.
        if (widgetLayout == WidgetLayout.FIXED) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = getCachedHeight()
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            if (useCachedHeightForInitialViewDisplaying)
                layoutParams.height = getCachedHeight()
        }
    }

    /**
     * With the release flag off, nothing is released and the lifecycle stays RESUMED. With it on,
     * DESTROYED cancels lifecycleScope, so flows launched from this view before it is attached
     * again do not run.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!releaseAdapterAndRemoveObserversOnDetachingFromWindow)
            return
        ViewRegistry.unregister(this)
        accessibilityManager.removeAccessibilityStateChangeListener(this)
        // Clearing the adapter lets the RecyclerView release its view holders.
        recycler.adapter = null
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * In FIXED layout, setupWidgetSize already reported the size, so reporting it here is skipped
     * to avoid a second notification.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (widgetLayout != WidgetLayout.FIXED) {
            onSizeChangedCallback?.invoke(w, h)
            sizeListener?.onPageScrolled(w, h)
        }
    }

    /**
     * Example: with a scroll range of 1000, a width of 400 and an offset of 0, only the right
     * arrow shows. At offset 600 neither arrow's condition changes, except the right arrow hides
     * because 600 is not below 600. With no adapter, emptyNow is false.
     */
    fun updateNavArrows() {
        if (arrowsEnabled.not()) return

        val emptyNow = recycler.adapter?.itemCount == 0
        val scrollX = recycler.computeHorizontalScrollOffset()

        findViewById<FrameLayout?>(ViewIds.leftArrowContainer)?.isVisible = !emptyNow && scrollX > 0
        findViewById<FrameLayout?>(ViewIds.rightArrowContainer)?.isVisible =
            !emptyNow && scrollX < recycler.computeHorizontalScrollRange() - recycler.width
    }

}
