/*
 * Receives JSON messages from page script through executeAction, reads the "action" field and
 * dispatches to an overridable hook on the main thread. Arguments for most hooks are pulled from
 * the nested "data" object, and messages missing the fields a hook needs are dropped without a
 * call. Subclasses override the hooks they care about; most are empty, while onStoryAction and
 * onStoryAnalyticsEvent by default forward to the SDK's story listener. Parsing happens on the
 * calling thread, so malformed JSON throws to the caller before any coroutine is launched.
 */
package app.slider

import android.webkit.JavascriptInterface
import app.support.JsonHelper
import app.stories3.StorySdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import app.util.AppLogger

internal abstract class StoryJavaScriptBridge {
    /**
     * Main dispatcher so hooks can touch views; SupervisorJob keeps one failing handler coroutine
     * from cancelling the scope for later messages.
     */
    private val scope = CoroutineScope(
        Dispatchers.Main + SupervisorJob()
    )

    @JavascriptInterface
    @Throws(JSONException::class)
    fun executeAction(jsonData: String?) {
        // A null message is ignored, while text that is not a JSON object throws JSONException
        // here, on the bridge thread, before anything is dispatched.
        if (jsonData == null) return
        val json = JSONObject(jsonData)
        val type = JsonHelper.optString(json, "action")

        AppLogger.debug("JS ACTION: $type")

        // The hook runs later on the main thread, so executeAction returns before any handler has
        // run.
        scope.launch {
            when (type) {
                "STORY_SEEN" -> onStorySeen(json)
                "STORY_CLOSED" -> onStoryClosed(json)
                "STORY_ACTION" -> {
                    val actionData = JsonHelper.optJsonObject(json, "data")
                    if (actionData?.opt("type") == "SHARE_STORY") {
                        val shareData = JsonHelper
                            .optJsonObject(actionData, "data")
                        // A share whose url is missing or not a string goes to the generic handler.
                        val shareUrl = shareData?.opt("url") as? String
                        if (shareData != null && shareUrl != null) {
                            val shareId = shareData.opt("id")
                            // Only an id parsed as Int is used: {"id": 42} gives 42L, while a
                            // missing id, a string such as "42" or a value too large for Int gives
                            // 0L.
                            val shareStoryId = if (shareId is Int) {
                                shareId.toLong()
                            } else {
                                0L
                            }

                            onShareStory(shareStoryId, shareUrl)
                            // Leaves the coroutine so a handled share does not also reach the
                            // generic onStoryAction.
                            return@launch
                        }
                    }

                    // Any other action type, or a share without inner data or url, goes to the
                    // generic handler.
                    onStoryAction(json)
                }

                "STORY_MUTED" -> onStoryMuted(json)
                "STORY_UNMUTED" -> onStoryUnmuted(json)
                "STORY_SLIDE_OPEN" -> onStorySlideOpen(json)
                "STORY_ANALYTICS_EVENT" -> onStoryAnalyticsEvent(json)
                "STORY_LOADED" -> onStoryLoaded(json)
                "PREVENT_SWIPE_ACTION" -> {
                    val data = JsonHelper
                        .optJsonObject(json, "data")

                    if (data != null) {
                        val value = data.opt("value")
                        // Only a JSON boolean true triggers the hook; the string "true" or the
                        // number 1 does not.
                        if (value != null && value == true) {
                            onPreventSwipe()
                        }
                    }
                }

                "OPEN_NEXT_STORY" -> onOpenNextStory()
                "OPEN_PREV_STORY" -> onOpenPrevStory()
                "AD_LOADED" -> onAdLoaded(json)
                "AD_FAILED" -> onAdFailed(json)
                "STORAGE_CLEAR" -> {
                    val data = JsonHelper
                        .optJsonObject(json, "data")
                    if (data != null) {
                        // org.json's optString yields an empty string rather than null for a
                        // missing key, so onStorageClear is then called with "".
                        val key = data.optString("key")
                        if (key != null) {
                            onStorageClear(key)
                        }
                    }
                }

                "STORAGE_GET" -> {
                    val data = JsonHelper
                        .optJsonObject(json, "data")
                    if (data != null) {
                        val key = data.optString("key")
                        // optLong gives 0 when storyId is missing or not numeric.
                        val value = data.optLong("storyId")
                        if (key != null) {
                            onStorageGet(key, value)
                        }
                    }
                }

                "STORAGE_SET" -> {
                    val data = JsonHelper
                        .optJsonObject(json, "data")
                    if (data != null) {
                        val key = data.optString("key")
                        val value = data.optString("value")
                        if (key != null && value != null) {
                            onStorageSet(key, value)
                        }
                    }
                }

                else -> logUnknownAction(json)
            }
        }
    }

    @Throws(JSONException::class)
    open fun onStorySeen(json: JSONObject) {}

    @Throws(JSONException::class)
    open fun onStoryClosed(json: JSONObject) {}

    /**
     * Reads data.type and reports it to the SDK listener's onTrackEvent; a "data" field that is
     * present but not an object makes getJSONObject throw.
     */
    @Throws(JSONException::class)
    open fun onStoryAction(json: JSONObject) {
        val data = if (json.has("data")) {
            json.getJSONObject("data")
        } else {
            null
        }
        if (data != null) {
            val actionType: String? = if (data.has("type")) {
                data.getString("type")
            } else {
                null
            }

            if (actionType != null) {
                // With no listener registered the action is dropped.
                val listener = StorySdk.instance.storyListener
                listener?.onTrackEvent(actionType, data)
            }
        }
    }

    @Throws(JSONException::class)
    open fun onStorySlideOpen(json: JSONObject) {}
    /**
     * These hooks do nothing unless overridden; executeAction calls all but onStoryStarted, which
     * onStoryAnalyticsEvent calls for "story_started".
     */
    open fun onStoryMuted(json: JSONObject) {}
    open fun onStoryUnmuted(json: JSONObject) {}
    open fun onStoryLoaded(json: JSONObject) {}
    open fun onOpenNextStory() {}
    open fun onOpenPrevStory() {}
    open fun onPreventSwipe() {}
    open fun onAdLoaded(json: JSONObject) {}
    open fun onAdFailed(json: JSONObject) {}
    open fun onShareStory(storyId: Long, link: String) {}
    open fun onStoryStarted(storyId: Long) {}
    open fun onStorageClear(key: String) {}
    open fun onStorageGet(key: String, storyId: Long) {}
    open fun onStorageSet(key: String, value: String) {}

    @Throws(JSONException::class)
    open fun onStoryAnalyticsEvent(json: JSONObject) {
        val data = if (json.has("data")) {
            json.getJSONObject("data")
        } else {
            null
        }
        if (data != null) {
            val action: String? = if (data.has("action")) {
                data.getString("action")
            } else {
                null
            }

            if (action != null) {
                // story_id is accepted as a Long, an Int or a numeric string: "17" gives 17, while
                // "abc" or a missing id skips onStoryStarted.
                if (action == "story_started") {
                    val storyId = data.opt("story_id")?.let {
                        when (it) {
                            is Long -> it
                            is Int -> it.toLong()
                            is String -> it.toLongOrNull()
                            else -> null
                        }
                    }

                    if (storyId != null) {
                        onStoryStarted(storyId)
                    }
                }

                // Every action, including story_started, is also passed on to the listener's
                // onCustomEvent.
                val listener = StorySdk.instance.storyListener
                listener?.onCustomEvent(action, data)
            }
        }
    }

    /**
     * Unrecognised actions are only logged, as the whole message.
     */
    open fun logUnknownAction(json: JSONObject) {
        AppLogger.log(json.toString())
    }
}
