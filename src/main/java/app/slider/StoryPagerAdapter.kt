/*
 * Supplies ViewPager2 with one StoryPageFragment per story. Each page receives its story, its
 * position, whether it is the selected page, and shared settings held in this adapter's
 * properties. createFragment reads those properties only when a page is built, so they must be
 * assigned before the pager creates pages. The event listener is fixed at construction and held
 * weakly.
 */
package app.slider

import app.model.BrowserType
import app.model.CyteZoDynamicData
import app.model.StoryType

import ads.AdsConfigEntity

import app.content.Story

import androidx.fragment.app.FragmentActivity

import androidx.fragment.app.Fragment

import java.lang.ref.WeakReference

/**
 * Creates one page per entry in storyList. Both the page count and page creation read that list.
 */
internal class StoryPagerAdapter  : androidx.viewpager2.adapter.FragmentStateAdapter {
    /**
     * Passed unchanged to every page.
     */
    var items : Array<CyteZoDynamicData>? = null

    /**
     * Both lateinit values must be set before createFragment builds a page, or an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var _urlPresentationBehaviour : BrowserType
    var urlPresentationBehaviour: BrowserType
        get() = _urlPresentationBehaviour
        set(value) {
            _urlPresentationBehaviour = value
        }

    private lateinit var _audioControl: AudioControl
    var audioControl: AudioControl
        get() = _audioControl
        set(value) {
            _audioControl = value
        }
    /**
     * If this is null, pages are created as StoryType.STORY.
     */
    var storyType: StoryType? = null
    /**
     * Only the page whose position equals this value is created with its selected flag true. A
     * null value selects none.
     */
    var selectedIndex : Int?=null;
    private var _storyKey : String?=null

    var adsSettings: AdsConfigEntity? = null

    /**
     * Safe-area insets handed to every page; both default to 0.
     */
    var safeAreaTopPadding  =0
    var safeAreaBottomPadding  =0
    private  val storyList = ArrayList<Story>()

    constructor(activity: FragmentActivity, eventListener: WeakReference<StoryEventListener>?) : super(activity) {
         this.eventListener = eventListener
    }

    constructor(fragment: Fragment, eventListener: WeakReference<StoryEventListener>?) : super(fragment) {
        this.eventListener = eventListener
    }


    var storyKey : String?
        get() = _storyKey
        set(id) {
            this._storyKey=id
        }

    /**
     * Copies the given stories into the adapter's own list, so later changes to the caller's list
     * do not affect getItemCount or page creation.
     */
    var stories: List<Story>
        get() = storyList
        set(value) {
            storyList.clear()
            // An empty list simply leaves the adapter with no pages.
            if (value.isNotEmpty()) storyList.addAll(value)
        }
    /**
     * Passed to every page. Holding it weakly means the adapter does not keep the listener alive.
     */
    private val eventListener: WeakReference<StoryEventListener>?
    override fun createFragment(position: Int): Fragment = StoryPageFragment.FACTORY.create(
        stories[position],
        _storyKey,
        position,
        selectedIndex==position,
        adsSettings,
        audioControl,
        _urlPresentationBehaviour,
        eventListener,items,storyType ?: StoryType.STORY,safeAreaTopPadding,safeAreaBottomPadding
    )

    override fun getItemCount(): Int = stories.size
}
