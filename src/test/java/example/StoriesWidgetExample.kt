/*
 * HostActivity initializes StorySdk for the EU environment and shows a StoriesView for widget 7,
 * filtered to the news and sport tags. It starts loading from onCreate. StoriesWidgetExample
 * starts a local stories server and sets the base-URL property before building the activity,
 * because setup() runs onCreate and with it loadStories. It then waits for the widget to settle,
 * prints what a user would see and draws the widget into a PNG, using native graphics mode so the
 * drawing is real.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.stories2.StoriesView
import app.stories3.Environment
import app.stories3.StorySdk
import app.stories3.ViewIds
import com.calbedex.android_sdk.ui.view.StoryItem
import config.StoriesFilterConfig
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host app's part: an Activity that puts a StoriesView for widget 7 (news and sport stories)
 * on screen.
 */
class HostActivity : Activity() {
    internal lateinit var storiesView: StoriesView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StorySdk.initialize(this, "demo-key", "demo-account", Environment.EU)
        storiesView = StoriesView(this).apply {
            widgetId = 7
            config = StoriesFilterConfig.Builder().tags(listOf("news", "sport")).build()
        }
        setContentView(FrameLayout(this).apply { addView(storiesView) })
        // Called after setContentView, so loading starts with the view already attached to the
        // activity.
        storiesView.loadStories()
    }
}

/**
 * The start command (README): the stand-in stories server, and HostActivity under Robolectric.
 * Prints what the widget shows and writes it to target/stories-widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesWidgetExample {
    @Test
    fun showWidget() {
        val server = StoriesServer.start(0, File("stubs/stories-server/stories.tsv").toPath())
        System.setProperty(Environment.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        try {
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            val view = activity.storiesView
            val recycler = view.findViewById<RecyclerView>(ViewIds.recycler)
            // Stops on either outcome: children in the recycler mean stories were bound, and a
            // hidden recycler means the error state. After 10 s the run goes on regardless.
            waitUntil { recycler.childCount > 0 || !recycler.isShown }
            println(describe(view))
            // Needs a laid-out view, because Bitmap.createBitmap rejects a width or height of 0.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target folder must already exist. Quality 100 has no effect here, since PNG is
            // lossless and ignores it.
            File("target/stories-widget.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG of the widget: target/stories-widget.png (${view.width}x${view.height})")
        } finally {
            server.stop(0)
            System.clearProperty(Environment.BASE_URL_PROPERTY)
        }
    }

    companion object {
        /** Runs the main looper, its clock too, until the condition holds (10 s at most); the tests wait with it. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                // idleFor also moves the looper's clock forward by 10 ms, so delayed posts come
                // due. The sleep below gives work on other threads time to post back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (condition()) return
                Thread.sleep(20)
            }
        }

        /** What a user sees: the title, the state and each story with its title and seen state. */
        internal fun describe(view: StoriesView): String {
            val title = view.findViewById<TextView>(ViewIds.tvTitle)
            val recycler = view.findViewById<RecyclerView>(ViewIds.recycler)
            // The order matters: a shown progress bar means loading, even while the recycler is
            // hidden. Only without it does a hidden recycler mean the error message is showing.
            val state = when {
                view.findViewById<View>(ViewIds.progressBar).isShown -> "loading"
                !recycler.isShown -> "error: " + view.findViewById<TextView>(ViewIds.tvErrorMsg).text
                else -> "loaded"
            }
            // Only the recycler's current children are listed, that is the items bound on screen,
            // not every story in its adapter.
            val items = (0 until recycler.childCount).map { recycler.getChildAt(it) as StoryItem }
            return buildString {
                append("Widget ${view.widgetId}: ").append(state).append('\n')
                if (title.isShown) append("Title: ").append(title.text).append('\n')
                items.forEachIndexed { i, item ->
                    append("  ${i + 1}. ").append(item.titleView.text)
                    // The seen state is read from the end of the item's content description.
                    append(if (item.contentDescription.endsWith("seen")) " (seen)" else "").append('\n')
                }
            }
        }
    }
}
