/*
 * Feeds a RecyclerView with Story items drawn as StoryItem views and turns taps, key presses and
 * clicks on them into calls of the onClick callback. updateStories replaces the shown list
 * (stories) and the wider list (allStories) together. updateStoryTime and moveSeenStoryToEnd stamp
 * a time on a story found by storyId, and moveSeenStoryToEnd also moves that story to the end and
 * redraws every row. Input handling depends on the theme and on whether any accessibility service
 * is enabled: with none, raw touch tracking on the circle image decides between a drag and a tap.
 * A shared clickInProgress flag, released by a coroutine after a delay, stops rapid repeated
 * activations from calling onClick more than once in that window.
 */
package app.stories2

import android.accessibilityservice.AccessibilityServiceInfo
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.recyclerview.widget.RecyclerView
import ads.PresentationEntity
import ads.SeenEntity
import app.content.Story
import app.model.LaunchBehavior
import app.stories3.StorySdk
import app.theme.WidgetTheme
import com.calbedex.android_sdk.ui.view.StoryItem
import widget.WidgetLayout
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoriesAdapter(
    private val onStorySeenThroughDeepLink: (Story) -> Unit,
    private val onClick: (Story, Int, View) -> Unit
) : RecyclerView.Adapter<StoriesAdapter.StoryViewHolder>(), StoryDataSource {

    /**
     * Coroutines launched here switch to Main to call onClick, then wait on the default dispatcher
     * before releasing the click guard.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * One flag for the whole adapter, so an activation on any row blocks activations on every row
     * until the delay resets it.
     */
    private val clickInProgress = AtomicBoolean(false)

    var widgetLayout: WidgetLayout = WidgetLayout.DYNAMIC
    private var widgetTheme: WidgetTheme? = null
    var recyclerHeight: Int? = null
    var storyIds: LongArray = LongArray(0)
    val stories: ArrayList<Story> = arrayListOf()
    val allStories: ArrayList<Story> = arrayListOf()

    /**
     * These gesture fields belong to the adapter, not to a row, and hold the state of the touch in
     * progress; each ACTION_DOWN resets them.
     */
    private var touchStartX = 0F
    private var touchStartY = 0F
    private var deltaX = 0F
    private var deltaY = 0F
    private var dragging = false

    fun updateWidgetTheme(widgetTheme: WidgetTheme) {
        this.widgetTheme = widgetTheme
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val itemView = StoryItem(parent.context)
        return StoryViewHolder(itemView)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        val itemView = holder.itemView
        val story = stories[position]
        // Keeps RecyclerView from reusing this holder, so the listeners set below stay with the
        // view they were bound to.
        holder.setIsRecyclable(false)
        holder.bindStory(widgetTheme, story, widgetLayout, recyclerHeight, position, stories.size)

        if (itemView is StoryItem) {
            // A null theme counts as enabled. A theme whose isEnabled is not true takes the plain
            // click path at the bottom.
            if (widgetTheme == null || widgetTheme?.isEnabled == true) {
                val accessibilityManager =
                    itemView.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

                val enabledAccessibilityServices =
                    accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

                // Any enabled service counts, whatever its feedback type. Only an empty list
                // selects the hand-made key and touch handling.
                val isScreenReaderDisabled = enabledAccessibilityServices.isEmpty()

                if (isScreenReaderDisabled) {
                    itemView.isClickable = false
                    // Space or Enter on key down activates the story through the same guarded path
                    // as a click, and returning true consumes the key. Other keys and key-up
                    // events return false.
                    itemView.setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER)) {
                            scope.launch {
                                withContext(Dispatchers.Main) {
                                    // getAndSet checks and claims the flag in one atomic step. The
                                    // first activation calls onClick, and any later one within the
                                    // window sees true and does nothing.
                                    if (!clickInProgress.getAndSet(true)) {
                                        onClick(story, position, itemView)
                                    }
                                }
                                // The flag is released 500 ms after onClick returns, once the
                                // coroutine has left Main.
                                delay(500)
                                clickInProgress.set(false)
                            }
                            true
                        } else {
                            false
                        }
                    }

                    // Set only on the circle image. The return values decide whether the image
                    // keeps receiving the gesture.
                    itemView.circleImageView.setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // The pressed overlay appears on down and stays until the gesture
                                // becomes a drag, is cancelled, or a slider launch clears it.
                                itemView.applyOverlayColorFilter()
                                touchStartX = event.rawX
                                touchStartY = event.rawY
                                dragging = false
                                deltaX = 0F
                                deltaY = 0F
                                // Returning true on down is what delivers the later MOVE and UP
                                // events of this gesture to the listener.
                                true
                            }

                            MotionEvent.ACTION_MOVE -> {
                                if (dragging) {
                                    return@setOnTouchListener false
                                }
                                // Example: down at (100, 200), move to (102, 204) gives deltaX 2
                                // and deltaY 4, so the gesture becomes a drag.
                                deltaX = abs(event.rawX - touchStartX)
                                deltaY = abs(event.rawY - touchStartY)

                                // The total distance from the down point counts, so a slow drag of
                                // many small steps is a drag too once it passes 3 px.
                                if (deltaX > 3 || deltaY > 3) {
                                    dragging = true
                                    itemView.clearOverlayColorFilter()
                                }
                                // Returning false leaves the move to the image's own touch
                                // handling.
                                false
                            }

                            MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                                // A gesture marked as a drag ends without opening anything.
                                if (dragging) {
                                    return@setOnTouchListener false
                                }
                                val deeplink = story.entity.deeplink
                                // The deeplink counts as absent when it is null, empty or the
                                // literal text "null", and then the slider opens directly.
                                if (deeplink.isNullOrEmpty() || deeplink == "null") {
                                    launchStorySlider(itemView, story, holder)
                                } else {
                                    // With a deeplink the story listener decides.
                                    // OPEN_STORY_BY_DEFAULT opens the slider as if there were no
                                    // deeplink, and IGNORE_PRESENTING_STORY clears the overlay and
                                    // reports the story through onStorySeenThroughDeepLink. With
                                    // no listener set, the safe call skips the request and nothing
                                    // opens.
                                    StorySdk.instance.storyListener?.onStoryRequest(story) { completion ->
                                        when (completion) {
                                            LaunchBehavior.OPEN_STORY_BY_DEFAULT -> delegateSlider(
                                                itemView,
                                                story,
                                                holder
                                            )

                                            LaunchBehavior.IGNORE_PRESENTING_STORY -> dispatchStorySeen(
                                                itemView,
                                                story
                                            )
                                        }
                                    }
                                }
                                true
                            }

                            else -> {
                                // Any other action, such as ACTION_CANCEL, is handled like a drag,
                                // so the next ACTION_UP is ignored until a new ACTION_DOWN
                                // arrives.
                                dragging = true
                                itemView.clearOverlayColorFilter()
                                false
                            }
                        }
                    }
                } else {
                    // With an accessibility service on, the row gets a plain click listener with
                    // the same 500 ms guard. It is focusable, but not in touch mode.
                    itemView.isClickable = true
                    itemView.isFocusable = true
                    itemView.isFocusableInTouchMode = false
                    itemView.setOnClickListener {
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                if (!clickInProgress.getAndSet(true)) {
                                    onClick(story, position, itemView)
                                }
                            }
                            delay(500)
                            clickInProgress.set(false)
                        }
                    }
                }
            } else {
                // A disabled theme uses the same plain click handling whether or not any service
                // is enabled.
                itemView.isClickable = true
                itemView.isFocusable = true
                itemView.isFocusableInTouchMode = false
                itemView.setOnClickListener {
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            if (!clickInProgress.getAndSet(true)) {
                                onClick(story, position, itemView)
                            }
                        }
                        delay(500)
                        clickInProgress.set(false)
                    }
                }
            }
        }
    }

    /**
     * No slider opens on this path, so the overlay is cleared here before the story is reported.
     */
    private fun dispatchStorySeen(itemView: StoryItem, story: Story) {
        itemView.clearOverlayColorFilter()
        onStorySeenThroughDeepLink.invoke(story)
    }

    private fun delegateSlider(itemView: View, story: Story, holder: StoryViewHolder) {
        launchStorySlider(itemView, story, holder)
    }

    /**
     * Unlike the other paths, this one passes holder.adapterPosition, which is read at tap time
     * rather than at bind time. It also holds the click guard for 800 ms.
     */
    private fun launchStorySlider(
        itemView: View,
        story: Story,
        holder: StoryViewHolder
    ) {
        scope.launch {
            withContext(Dispatchers.Main) {
                if (!clickInProgress.getAndSet(true)) {
                    onClick(story, holder.adapterPosition, itemView)
                }
            }
            delay(800)
            clickInProgress.set(false)
        }

        // The overlay is cleared 800 ms later on the main thread, whether or not onClick ran.
        Handler(Looper.getMainLooper()).postDelayed({
            stopItemAnimation(itemView)
        }, 800)

        // The press animation scales to 0.95 over half the duration, then back to 1 over the other
        // half. The default of 200 ms gives 100 ms each way.
        val duration = widgetTheme?.animationDuration() ?: 200L
        val scaleDownX: PropertyValuesHolder = PropertyValuesHolder.ofFloat(
            "scaleX",
            0.95f
        )
        val scaleDownY: PropertyValuesHolder = PropertyValuesHolder.ofFloat(
            "scaleY",
            0.95f
        )
        val scaleDown: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            itemView,
            scaleDownX,
            scaleDownY
        )
        scaleDown.duration = duration / 2
        // The scale-up animator is built in onAnimationEnd, so it starts only after the scale-down
        // has finished.
        scaleDown.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val scaleDownX: PropertyValuesHolder = PropertyValuesHolder.ofFloat(
                    "scaleX",
                    1f
                )
                val scaleDownY: PropertyValuesHolder = PropertyValuesHolder.ofFloat(
                    "scaleY",
                    1f
                )
                val scaleDown: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    itemView,
                    scaleDownX,
                    scaleDownY
                )
                scaleDown.duration = duration / 2
                scaleDown.start()
            }
        })
        scaleDown.start()
    }

    private fun stopItemAnimation(itemView: View) {
        (itemView as StoryItem).clearOverlayColorFilter()
    }

    override fun getItemCount() = stories.size

    override fun getItemViewType(position: Int): Int = 0

    override fun getItem(position: Int): Story? {
        // Out-of-range positions such as -1 or stories.size return null instead of throwing.
        return if (position > -1 && position < stories.size) stories[position] else null
    }

    fun updateStories(
        storyIds: LongArray,
        newStories: List<Story>?,
        newAllStories: List<Story>?,
        onUpdated: () -> Unit
    ) {
        this.storyIds = storyIds
        // A null list leaves that collection empty. The adapter is not notified here; onUpdated
        // runs after both lists are replaced.
        this.stories.clear()
        this.allStories.clear()
        // allStories is filled before stories. No adapter notification happens between the two
        // steps.
        newAllStories?.run {
            this@StoriesAdapter.allStories.addAll(this)
        }
        newStories?.run {
            this@StoriesAdapter.stories.addAll(this)
        }
        onUpdated()
    }

    fun updateStoryTime(presentationEntity: PresentationEntity) {
        // indexOfFirst returns -1 when no story matches, so an unknown storyId changes nothing.
        val index = stories.indexOfFirst {
            it.entity.storyId == presentationEntity.storyId
        }
        if (index > -1 && index < stories.size) {
            val story = stories[index]
            // The Story is changed in place and the adapter is not notified, so rows show the new
            // time only when they are bound again.
            story.presentedAt = Date()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun moveSeenStoryToEnd(seen: SeenEntity) {
        val index = stories.indexOfFirst {
            it.entity.storyId == seen.storyId
        }
        if (index > -1 && index < stories.size) {
            val story = stories[index]
            story.seenAt = Date()
            // Removing the story and appending it moves it last: A, B, C with B seen becomes A, C,
            // B. Positions shift, so notifyDataSetChanged rebinds every row.
            stories.removeAt(index)
            stories.add(story)
            notifyDataSetChanged()
        }
    }

    /**
     * The holder wraps a StoryItem. bindStory casts itemView back to StoryItem and passes all
     * display inputs to it.
     */
    class StoryViewHolder(itemView: StoryItem) : RecyclerView.ViewHolder(itemView) {
        fun bindStory(
            widgetTheme: WidgetTheme?,
            story: Story,
            layout: WidgetLayout,
            recyclerHeight: Int?,
            position: Int,
            size: Int
        ) {
            (itemView as StoryItem).bind(widgetTheme, story, layout, recyclerHeight, position, size)
        }
    }
}
