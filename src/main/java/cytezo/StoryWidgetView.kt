/*
 * Hosts a StoriesView as a Flutter platform view with its own method channel. The constructor
 * applies the creation parameters (layout, filter config, playback, URL, mute behaviour, dynamic
 * integrations, custom ads) and only then registers onMethodCall, which serves Dart requests to
 * load stories, replace the filter config or open a story by handle, id or index. For
 * dynamic-height layouts the size listener sends the selected position back as "size", stores it
 * in shared preferences under the widget id, and keeps the inner RecyclerView hidden until it has
 * been re-laid out. dispose detaches the handler and the listener.
 */
package cytezo

import com.calbedex.android_sdk.db.relation.CustomAd
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.model.BrowserType
import app.model.ChangeScope
import app.model.LookupResult
import app.model.MediaKind
import app.model.MuteState
import app.model.RestartPolicy
import app.model.StoryAdjustment
import app.stories2.StoriesView
import widget.WidgetLayout
import app.stories3.PagerListener
import config.StoriesFilterConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject

class StoryWidgetView(context: Context, messenger: BinaryMessenger, id: Int, private val creationParams: Map<String, Any>?) :
    PlatformView, MethodChannel.MethodCallHandler {
    private val storyView = StoriesView(context)
    /**
     * The channel name is the prefix plus the view id, e.g. prefix-7 for view 7, so each widget on
     * screen receives only its own calls.
     */
    private val channel: MethodChannel = MethodChannel(messenger, "${ParamKeys.channelPrefix}-$id")

    init {
        // Parameters are applied before the handler is registered, so calls from Dart are handled
        // only once the view is configured.
        creationParams?.let { applyCreationParams(it, context) }
        channel.setMethodCallHandler(this)
    }

    private fun applyCreationParams(creationParams: Map<String, Any>, context: Context) {
        val storiesFilterConfigBuilder = StoriesFilterConfig.Builder()
        // Full parent width; the height follows the content, which the size callbacks then report
        // to Dart.
        storyView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A missing layout key falls back to 0, which counts as fixed; values 2 to 5 mean dynamic
        // height, and 3 or 5 also honour the first-story height multiplier.
        val layout = creationParams[ParamKeys.layoutKey] ?: 0
        var hasDynamicHeight = false
        if (layout == 2 || layout == 3 || layout == 4 || layout == 5) {
            hasDynamicHeight = true
        }
        if (layout == 3 || layout == 5) {
            val multiplier = creationParams[ParamKeys.heightMultiplierKey]
            // The multiplier is used only when it arrives as a Double; any other type leaves the
            // grid behaviour unchanged.
            if (multiplier is Double) {
                storyView.setGridCollectionViewBehavior(
                    StoryAdjustment.AdjustFirstStoryHeight(multiplier.toFloat()))
            }
        }
        storyView.widgetLayout = when (hasDynamicHeight) {
            true -> WidgetLayout.DYNAMIC
            false -> WidgetLayout.FIXED
        }
        // Dynamic layouts start with the RecyclerView hidden (any non-zero argument hides it); the
        // first page selection shows it again.
        if (hasDynamicHeight) this.setWidgetAlpha(storyView, 4)
        // Exactly one callback reports size per layout kind: dynamic layouts send the selected
        // position, fixed layouts send the scrolled size.
        storyView.sizeListener = object : PagerListener() {
            override fun onPageSelected(position: Int) {
                if (!hasDynamicHeight) return
                // The value goes to Dart as a Double, so a position of 240 is sent as 240.0.
                val storySize = mapOf("size" to position.toDouble())
                channel.invokeMethod("size", storySize)
                val prefs = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
                // widgetId is read when the callback fires, so the value set from widgetIdKey
                // further down is the one used in the key.
                val key = "flutter_grid_widget_height_${storyView.widgetId}"
                val hadPrevious = prefs.contains(key)
                prefs.edit().putInt(key, position).apply()
                // The first height stored for this widget rebuilds the adapter at 300 ms and shows
                // the list at 900 ms; later heights only relayout and show it after 200 ms.
                if (!hadPrevious) {
                    // Posting to the main looper keeps these view changes on the UI thread.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        resetRecyclerAdapter(storyView)
                    }, 300)
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        setWidgetAlpha(storyView, 0)
                    }, 900)
                } else {
                    invalidateRecycler(storyView)
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        setWidgetAlpha(storyView, 0)
                    }, 200)
                }
            }

            override fun onPageScrolled(position: Int, size: Int) {
                // Fixed layouts only; dynamic ones report through onPageSelected instead.
                if (hasDynamicHeight) return
                val storySize = mapOf("size" to size.toDouble())
                channel.invokeMethod("size", storySize)
            }
        }
        creationParams[ParamKeys.widgetIdKey]?.let {
            // The id must arrive as an Int and is widened to Long; any other type throws out of
            // the constructor, as this step is outside the try blocks.
            storyView.widgetId = (it as Int).toLong()
        }
        creationParams[ParamKeys.titlePaddingKey]?.let {
            storyView.setStoryTitleHorizontalPadding(it as Int)
        }
        creationParams[ParamKeys.displayFlagKey]?.let {
            storyView.setDisplayFlag(it as Boolean)
        }
        creationParams[ParamKeys.tagsKey]?.let {
            val tags = it as List<String>
            storiesFilterConfigBuilder.tags(tags)
        }
        creationParams[ParamKeys.translationsKey]?.let {
            val translation = it as Map<String, String>
            // Each translation entry is put into the same builder as the tags and filter, before
            // build below.
            translation.forEach { kv ->
                storiesFilterConfigBuilder.put(kv.key, kv.value)
            }
        }
        creationParams[ParamKeys.filterKey]?.let {
            val filter = it as String
            storiesFilterConfigBuilder.filter(filter)
        }
        // The config is built only after tags, translations and filter have been added, so all
        // three take effect together.
        storyView.config = storiesFilterConfigBuilder.build()
        creationParams[ParamKeys.playbackKey]?.let {
            // 0 restarts stories on app launch, 1 restarts them when opened, and any other Int
            // resumes where the story stopped.
            storyView.setPlaybackOptions(when (it as Int) {
                0 -> RestartPolicy.RESTART_STORIES_ON_APP_LAUNCH
                1 -> RestartPolicy.RESTART_STORIES_WHEN_OPEN
                else -> RestartPolicy.ALWAYS_RESUME_STORY_WHERE_STOPPED
            })
        }
        creationParams[ParamKeys.urlPresentationKey]?.let {
            // 0 opens links in the in-app browser; any other Int opens them externally.
            storyView.setURLPresentationBehaviour(when (it as Int) {
                0 -> BrowserType.IN_APP_BROWSER
                else -> BrowserType.EXTERNAL_BROWSER
            })
        }
        creationParams[ParamKeys.changeScopeKey]?.let {
            val changeScope = when (it as Int) {
                0 -> ChangeScope.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES
                1 -> ChangeScope.APPLY_CHANGE_FOR_SINGLE_STORY
                else -> ChangeScope.APPLY_CHANGE_FOR_PRESENTED_STORIES
            }
            // Mute state is read only when a change scope is given; 0 means muted, any other Int
            // or a missing key means unmuted.
            val muteState = creationParams[ParamKeys.muteKey]?.let {
                when (it as Int) {
                    0 -> MuteState.MUTED
                    else -> MuteState.UNMUTED
                }
            }
            storyView.setBehaviour(
                changeScope,
                defaultState = muteState ?: MuteState.UNMUTED
            )
        }
        try {
            // Each outer key becomes one dynamic integration whose inner map is copied into a
            // JSONObject; an exception stops the remaining entries, keeps those already put, and
            // is ignored.
            creationParams[ParamKeys.dynamicIntegrationKey]?.let {
                val dynamicIntegration = it as Map<String, Map<String, Any>>
                dynamicIntegration.forEach { kv ->
                    val jsonObject = JSONObject()
                    kv.value.forEach { kv2 -> jsonObject.put(kv2.key, kv2.value) }
                    storyView.putDynamicIntegration(kv.key, jsonObject)
                }
            }
        } catch (exception: Exception) {
        }
        try {
            creationParams[ParamKeys.customAdsKey]?.let {
                // Ads that fail to parse are dropped one by one, and the survivors are handed over
                // together in a single array, which may be empty.
                val adsRaw = it as Iterable<Map<String, Any?>>
                val ads = ArrayList<CustomAd>()
                for (raw in adsRaw) {
                    val ad = parseCustomAd(raw)
                    if (ad != null) ads.add(ad)
                }
                storyView.setCustomAds(ads.toTypedArray())
            }
        } catch (exception: Exception) {
            System.out.print(exception)
        }
    }

    /**
     * id (an Int) and advertiserName are required; a missing or mistyped one makes this return
     * null, so the caller skips the ad.
     */
    private fun parseCustomAd(raw: Map<String, Any?>): CustomAd? {
        return try {
            val id = (raw["id"] as Int).toLong()
            val advertiserName = raw["advertiserName"] as String
            val assetKindStr = raw["creativeType"] as? String
            // Only "video" gives VIDEO; any other or missing creativeType gives DISPLAY.
            val assetKind = when (assetKindStr) {
                "video" -> MediaKind.VIDEO
                else -> MediaKind.DISPLAY
            }
            // These three may be null, but a value of another type throws and the ad is dropped.
            val videoUrl = raw["videoURL"] as String?
            val imageUrl = raw["imageURL"] as String?
            val trackingUrl = raw["trackingURL"] as String?
            val clickUrl = raw["clickURL"] as? String ?: ""
            // clickURL and clickThroughCTA default to an empty string, fullScreenCTA to true, and
            // adDuration to 5.0 unless a Double is given.
            val clickThroughCta = raw["clickThroughCTA"] as? String ?: ""
            val fullScreenCta = raw["fullScreenCTA"] as? Boolean ?: true
            val adDuration = raw["adDuration"] as? Double ?: 5.0
            CustomAd(
                id,
                advertiserName,
                assetKind,
                videoUrl,
                imageUrl,
                trackingUrl,
                clickUrl,
                clickThroughCta,
                fullScreenCta,
                adDuration
            )
        } catch (e: Exception) {
            System.out.print(e)
            null
        }
    }

    override fun getView(): View {
        // Flutter embeds this same StoriesView for the whole life of the instance.
        return storyView
    }

    override fun dispose() {
        // After this no Dart call and no size event reaches this instance; delays already posted
        // still run.
        channel.setMethodCallHandler(null)
        storyView.sizeListener = null
    }

    /**
     * Searches depth first in child order, so a RecyclerView nested inside child 0 is found before
     * a direct RecyclerView at child 1.
     */
    fun findRecyclerView(view: ViewGroup): RecyclerView? {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is RecyclerView) {
                return child
            }
            if (child is ViewGroup) {
                val result = findRecyclerView(child)
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun resetRecyclerAdapter(storyView: StoriesView) {
        val recyclerView = findRecyclerView(storyView) ?: return
        val adapter = recyclerView.adapter
        val layoutManager = recyclerView.layoutManager

        recyclerView.adapter = null
        recyclerView.layoutManager = null

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        adapter?.notifyDataSetChanged()
    }

    private fun invalidateRecycler(storyView: StoriesView) {
        // invalidate redraws and requestLayout re-measures, so the list takes up the newly
        // reported height without rebuilding its adapter.
        val rv = findRecyclerView(storyView) ?: return
        rv.invalidate()
        rv.requestLayout()
    }

    private fun setWidgetAlpha(storyView: StoriesView, alphaInt: Int) {
        // Only 0 makes the list visible; every other value hides it. If no RecyclerView is found
        // the alpha is left untouched.
        val rv = findRecyclerView(storyView)
        if (rv != null) {
            rv.alpha = when (alphaInt) {
                0 -> 1.0f     // виден
                else -> 0.0f  // скрыт
            }
        }
    }

    private fun replyHandleResult(result: MethodChannel.Result, widgetResult: LookupResult) {
        // Each reply helper sends the lookup result's toString to Dart as a success string.
        result.success(widgetResult.toString())
    }

    private fun replyIdResult(result: MethodChannel.Result, widgetResult: LookupResult) {
        result.success(widgetResult.toString())
    }

    private fun replyPositionResult(result: MethodChannel.Result, widgetResult: LookupResult) {
        result.success(widgetResult.toString())
    }

    private fun updateConfig(methodCall: MethodCall, result: MethodChannel.Result) {
        // A fresh builder replaces the whole previous config instead of merging with it.
        val storiesFilterConfigBuilder = StoriesFilterConfig.Builder()
        val config = methodCall.arguments as Map<String, Any>
        // tagsKey must be present as a list; every other key, whatever its name, must map to a
        // String and goes through put.
        val tags = config[ParamKeys.tagsKey] as List<String>
        storiesFilterConfigBuilder.tags(tags)
        for (key in config.keys) {
            if (key == ParamKeys.tagsKey) continue
            val value = config[key] as String
            storiesFilterConfigBuilder.put(key, value)
        }
        storyView.config = storiesFilterConfigBuilder.build()
        result.success(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            ChannelMethods.loadStories -> {
                // Replies at once with null rather than waiting for loading to finish.
                storyView.loadStories()
                result.success(null)
            }
            ChannelMethods.updateConfig -> {
                updateConfig(call, result)
            }
            ChannelMethods.openByHandle -> {
                val args = call.arguments as Map<*, *>
                // A missing or non-String handle is answered with HANDLE_UNDEFINED and nothing is
                // opened.
                val handle = args["handle"] as? String
                if (handle == null) {
                    result.error("HANDLE_UNDEFINED", "Handle is not defined", "")
                    return
                }
                // The reply is sent from the callback, so the Dart future completes only when the
                // lookup reports its result.
                storyView.openStoryByHandle(handle, onResult = {
                    replyHandleResult(result, it)
                })
            }
            ChannelMethods.openById -> {
                val args = call.arguments as Map<*, *>
                // Any number is read as a Long (the codec sends a Dart int below 2^31 as an Int).
                // Anything else replies ID_NOT_DEFINED.
                val id = (args["id"] as? Number)?.toLong()
                if (id != null) {
                    storyView.openStoryById(id, onResult = {
                        replyIdResult(result, it)
                    })
                } else {
                    result.error("ID_NOT_DEFINED", "ID is not defined or not the number", "")
                }
            }
            ChannelMethods.openByIndex -> {
                val args = call.arguments as Map<*, *>
                // Only an Int position is accepted; any other type, a Long included, gives
                // POSITION_NOT_DEFINED.
                val position = args["position"] as? Int
                if (position != null) {
                    storyView.openStoryByIndex(position, onResult = {
                        replyPositionResult(result, it)
                    })
                } else {
                    result.error(
                        "POSITION_NOT_DEFINED",
                        "Position is not defined or not the number",
                        ""
                    )
                }
            }
            else -> result.notImplemented()
        }
    }
}
