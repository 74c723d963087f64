/*
 * Remembers, per widget, the last slide shown in each story and turns it into a "page=<slide>"
 * string when a story opens, following a restart policy. startStory must run first. It sets the
 * widget, loads saved state as JSON from the SDK's preferences, and chooses the policy. saveSlide
 * and getPageParam then update and read that state, and every save rewrites the whole record under
 * the widget's preferences key. viewedSlides lives only in memory and lets the restart policies
 * tell a story's first opening from later ones.
 */
package app.slider

import app.model.RestartPolicy
import app.stories3.StorySdk

import org.json.JSONObject

import java.io.Serializable

/**
 * Process-wide singleton. Until startStory runs, getPageParam returns null and saveSlide writes
 * nothing, because widgetId and state are null.
 */
internal class StoryResumeStore private constructor() {


    /**
     * Also selects the preferences key and the viewedSlides entry.
     */
    private var widgetId: Long? = null
    private var resumeMode: RestartPolicy? = null
    /**
     * Maps each widget id to the story ids passed to getPageParam. A story is appended on every
     * call, so it may appear more than once.
     */
    private val viewedSlides = mutableMapOf<Long, MutableList<Long>>()
    var state: WidgetState? = null

    class WidgetState(
        val widgetId: Long,
        var lastPresentedSlides: MutableMap<Long, String>,
    ) : Serializable {}

    /**
     * For example, widget 42 uses "playback_42", and a null widget id falls back to "playback_0".
     */
    val prefsKey: String get() ="playback_${widgetId ?: 0}"


    /**
     * Stores the index as a string and rewrites the full map as {widgetId,
     * storiesLastPresentedSlides: {storyId: index}}. For example, saving story 7 at slide 3 adds
     * "7":"3". apply writes asynchronously.
     */
    private fun persistSlide(storyId: Long, index: Int) {
        state?.let {
            it.lastPresentedSlides[storyId] = index.toString()
            val obj = JSONObject().apply {
                put("widgetId", it.widgetId)
                put("storiesLastPresentedSlides", JSONObject().apply {
                    it.lastPresentedSlides.forEach { (key, value) ->
                        put(key.toString(), value)
                    }
                })
            }
            StorySdk.instance.preferences.edit()
                .putString(prefsKey, obj.toString())
                .apply()
        }
    }

    fun saveSlide(storyId: Long, index: Int) {
        persistSlide(storyId, index)
    }


    /**
     * Whether the story was already viewed is checked before it is recorded. Suppose story 7 has
     * saved slide "3". Under the resume policy it returns "page=3". Under either restart policy,
     * the first call in this process saves and returns "page=1", and later calls return whatever
     * is saved by then. A story with no saved slide yields null.
     */
    fun getPageParam(storyId: Long): String? {
        val sid = widgetId ?: return null
        if (!viewedSlides.containsKey(sid)) viewedSlides[sid] = mutableListOf()

        val alreadyViewed = viewedSlides[sid]!!.contains(storyId)
        viewedSlides[sid]!!.add(storyId)

        // A null policy behaves like resuming where the story stopped.
        return when (resumeMode ?: RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED) {
            RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED -> {
                state?.lastPresentedSlides?.get(storyId)
            }

            RestartPolicy.RESTART_STORIES_WHEN_OPEN,
            RestartPolicy.RESTART_STORIES_ON_APP_LAUNCH -> {
                if (alreadyViewed) {
                    state?.lastPresentedSlides?.get(storyId)
                } else {
                    persistSlide(storyId, 1)
                    "1"
                }
            }
        }?.let { "page=$it" }
    }

    fun startStory(widgetId: Long, storyResumePolicy: RestartPolicy?) {
        this.widgetId = widgetId

        var loadedState = WidgetState(
            widgetId = widgetId,
            lastPresentedSlides = mutableMapOf()
        )
        // Without an initialized SDK, the state starts empty.
        if (StorySdk.isInitialized()) {
            val raw = StorySdk.instance.preferences.getString(prefsKey, null)
            if (raw != null) {
                try {
                    val obj = JSONObject(raw)
                    // A non-numeric story key makes toLong throw, which discards the whole saved
                    // record.
                    val id = obj.getLong("widgetId")
                    val slides = obj.getJSONObject("storiesLastPresentedSlides")
                    val map = mutableMapOf<Long, String>()
                    val keys = slides.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val k = key.toLong()
                        map[k] = slides.getString(key)
                    }
                    loadedState = WidgetState(id, map)
                } catch (_: Exception) {
                    // ignore corrupted state, start fresh
                }
            }
        }
        state = loadedState


        resumeMode = storyResumePolicy ?: RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED

        // RESTART_STORIES_WHEN_OPEN forgets which stories were viewed, so each one restarts at
        // slide 1 on this opening. RESTART_STORIES_ON_APP_LAUNCH keeps the in-memory record for
        // the life of the process.
        if (storyResumePolicy == RestartPolicy.RESTART_STORIES_WHEN_OPEN) {
            viewedSlides[widgetId] = mutableListOf()
        }
    }


    /**
     * Created eagerly, so every getInstance call returns the same object.
     */
    companion object {
        private val instance = StoryResumeStore()
        fun getInstance() = instance
    }
}
