package app.slider

import app.model.BrowserType
import model.DynamicData
import app.model.StoryType

import ads.AdsConfigEntity

import app.content.Story

import h.b_2

import n1.r_2

import java.lang.ref.WeakReference

/**
 * Creates one page per entry in storys. Both the page count and page creation read that list.
 */
internal class StoryPagerAdapter  : d5.a_2 {
    var items : Array<DynamicData>? = null

    /**
     * Both lateinit values must be set before B builds a page, or an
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
    var type: StoryType? = null
    var selectedIndex : Int?=null;
    private var storyId : String?=null

    var storyPresentation: AdsConfigEntity? = null

    var l  =0
    var s  =0
    private  val storys = ArrayList<Story>()

    constructor(activity: b_2, eventListener: WeakReference<StoryEventListener>?) : super(activity) {
         this.eventListener = eventListener
    }

    constructor(fragment: r_2, eventListener: WeakReference<StoryEventListener>?) : super(fragment) {
        this.eventListener = eventListener
    }


    fun setStoryId(id : String?)
    {
        this.storyId=id
    }

    /**
     * Copies the entries, so later changes to the caller's list are not seen here.
     */
    fun setStories(old: List<Story>) {
        storys.clear()
        if (old.isNotEmpty()) storys.addAll(old)
    }

    fun getStories(): List<Story> = storys
    /**
     * Each page receives this same weak reference. The page at selectedIndex is created as
     * selected, and a null type becomes StoryType.STORY.
     */
    private val eventListener: WeakReference<StoryEventListener>?
    override fun B(position: Int): r_2 = StoryPageFragment.FACTORY.create(
        getStories()[position],
        storyId,
        position,
        selectedIndex==position,
        storyPresentation,
        audioControl,
        _urlPresentationBehaviour,
        eventListener,items,type ?: StoryType.STORY,l,s
    )

    override fun g(): Int = getStories().size
}
