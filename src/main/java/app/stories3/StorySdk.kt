/*
 * Holds the process-wide SDK state: credentials saved to shared preferences, the database, the
 * image cache location, listeners, the playback controller and a background scope for template
 * downloads. initialize must run before instance or any member is used; it builds the single
 * instance from the application context, then wires the templates repository and a forwarding
 * playback controller. Callers reach playback through playbackController, which relays each call
 * to whatever pendingPlaybackController holds at that moment, so a view can attach later. Failures
 * in the scope's coroutines go to ErrorHandler.
 */
package app.stories3

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import app.feed.StoryItem
import app.model.ResumeMode
import app.model.Visibility
import app.stories.TemplatesRepository
import app.support.ConfigKeys
import app.support.ImageLoader
import app.support.PrefsStore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.calbedex.android_sdk.db.CytezoDatabase
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The static instance holds objects derived from a Context; initialize passes the application
 * context, not an activity.
 */
@SuppressLint("StaticFieldLeak")
class StorySdk private constructor(
    context: Context,
    apiKey: String,
    accountId: String,
    val environment: Environment
) {
    /**
     * Lazy, so the path is resolved on first use, such as in clearCache.
     */
    val imageCacheDir: File by lazy { File(context.cacheDir, "calbedex_me_image_cache") }
    val resources: Resources = context.resources
    val database: CytezoDatabase = CytezoDatabase.getDatabase(context)
    private val exceptionHandler = ErrorHandler()
    /**
     * IO dispatcher for disk and network work; SupervisorJob keeps one failed child from
     * cancelling the others, and exceptionHandler receives their uncaught exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + exceptionHandler)
    val preferences: SharedPreferences = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
    var backgroundColor = Color.parseColor("#000000")

    var storyListener: StoryEventsListener? = null
    var eventListener: StoryEventListener? = null
    /**
     * Assigned only in initialize's apply block, after the constructor and init have run.
     */
    private lateinit var templatesRepository: TemplatesRepository
    lateinit var playbackController: PlaybackController
    /**
     * Target of PlaybackForwarder; while it is null, play and the other forwarded calls do
     * nothing.
     */
    var pendingPlaybackController: PlaybackController? = null
    /**
     * Optional sink; trackEvent does nothing while this is null.
     */
    var eventTracker: EventTracker? = null

    var label: String? = null

    var stories: List<StoryItem>? = null

    /**
     * Saves the credentials on every construction so getStoredApiKey and getStoredAccountId read
     * back what initialize was given; apply writes to disk asynchronously, but reads from
     * preferences see the values at once.
     */
    init {
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(ConfigKeys.apiKeyName(), apiKey)
            .putString(ConfigKeys.accountIdKey(), accountId)
            .apply()
    }

    fun trackEvent(title: String, action: String?, value: Double) {
        eventTracker?.trackEvent(title, action, value)
    }

    fun trackPresented() {
        // Writes through the shared PrefsStore, not through preferences above.
        PrefsStore.instance.putString(ConfigKeys.tutorialPresentedKey(), "presented")
    }

    fun fetchBaseHtmlTemplate() {
        // Returns at once; fetch runs on the IO scope, and any exception it throws goes to
        // ErrorHandler, so the caller gets no failure signal.
        scope.launch {
            templatesRepository.fetch()
        }
    }

    /**
     * Drops the downloaded images, on disk and in memory; they are fetched again when next shown.
     */
    fun clearCache() {
        imageCacheDir.deleteRecursively()
        ImageLoader.instance.memoryCache.evictAll()
    }

    fun getStoredApiKey(): String {
        // A missing key yields an empty string, never null.
        return preferences.getString(ConfigKeys.apiKeyName(), null) ?: ""
    }

    fun getStoredAccountId(): String {
        return preferences.getString(ConfigKeys.accountIdKey(), null) ?: ""
    }

    fun getBaseUrl(): String {
        return environment.getBaseUrl()
    }

    /**
     * Installed in scope's context under the CoroutineExceptionHandler key, so it receives
     * uncaught exceptions from coroutines started with launch.
     */
    class ErrorHandler() : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Failures of SDK coroutines are swallowed.
        }
    }

    companion object {
        /**
         * Reading this before initialize throws UninitializedPropertyAccessException; check
         * isInitialized first.
         */
        lateinit var instance: StorySdk

        fun initialize(context: Context, apiKey: String, accountId: String, environment: Environment) {
            // A matching account id keeps the existing instance even if apiKey or environment
            // differ; for example, switching EU to US with the same account returns early. A
            // different account replaces the whole instance.
            if (isInitialized() && instance.getStoredAccountId() == accountId) {
                // skip if already initialized with the same account id
                return
            }
            // The apply block finishes before the assignment, so instance is never visible without
            // its repository and controller.
            instance = StorySdk(context.applicationContext, apiKey, accountId, environment).apply {
                templatesRepository = TemplatesRepository(database)
                playbackController = PlaybackForwarder()
            }
        }

        fun isInitialized(): Boolean {
            return ::instance.isInitialized
        }

    }

    /**
     * Reads instance on each call, so it follows the current StorySdk and whatever
     * pendingPlaybackController holds then.
     */
    private class PlaybackForwarder: PlaybackController() {
        override fun play() {
            instance.pendingPlaybackController?.play()
        }

        override fun setControlsVisibility(controlsVisibility: Visibility) {
            instance.pendingPlaybackController?.setControlsVisibility(controlsVisibility)
        }

        override fun setPlaybackMode(mode: ResumeMode) {
            instance.pendingPlaybackController?.setPlaybackMode(mode)
        }

    }

}
