package com.calbedex.android_sdk

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import config.StoriesFilterConfig
import app.model.RestartPolicy
import app.slider.StoryResumeStore
import app.stories3.AnimationIds
import app.stories3.StorySdk
import app.support.ConfigKeys
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity

/**
 * Launches a story preview directly by its handle.
 */
@Keep
class PreviewStoryByHandleLauncher private constructor() {
    /**
     * Launches a story preview directly by its handle.
     * Does nothing while the SDK is not initialized.
     *
     * @param handle The handle of the story to preview.
     * @param filterConfig Optional configuration for filtering stories. Defaults to null.
     * @param restartPolicy Optional policy for restarting stories. Defaults to null.
     * @param customIntentFlags Optional intent flags added to the launch intent. Defaults to FLAG_ACTIVITY_NO_HISTORY | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS.
     */
    fun launch(
        context: Context,
        handle: String,
        filterConfig: StoriesFilterConfig? = null,
        restartPolicy: RestartPolicy? = null,
        customIntentFlags: Int? = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
    ) {
        // Returns silently, so callers get no sign that nothing was launched.
        if (!StorySdk.isInitialized()) {
            return
        }

        StoryResumeStore.getInstance().startStory(0L, restartPolicy)

        val activityClass = CyteZoHandlerActivity::class.java

        val intent =
            Intent(
                context,
                activityClass,
            ).apply {
                // Passing null adds no flags at all, dropping the no-history and
                // exclude-from-recents defaults as well.
                customIntentFlags?.let { addFlags(it) }
                putExtra("handle", handle)
                // The extra is null when no filter config is given.
                putExtra(ConfigKeys.queryParamsKey(), filterConfig?.toQueryParams())
            }


        // The first animation is for the entering story screen and the second for the activity
        // left behind.
        val animation =
            ActivityOptions.makeCustomAnimation(
                context,
                AnimationIds.storyEnter,
                AnimationIds.nothing,
            )
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK in customIntentFlags, or
        // startActivity throws.
        context.startActivity(intent, animation.toBundle())
    }

    companion object {
        /**
         * Provides access to the singleton instance of [PreviewStoryByHandleLauncher].
         * Use this to launch a specific story preview.
         */
        val INSTANCE: PreviewStoryByHandleLauncher by lazy { PreviewStoryByHandleLauncher() }
    }
}
