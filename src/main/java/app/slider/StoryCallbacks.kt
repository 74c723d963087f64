/*
 * Callbacks a story page uses to pause, resume, show and mute stories, and to report slide
 * progress, views, completion, page selection, data and tracked events. Most calls carry the index
 * named which.
 */
package app.slider

import app.model.MuteState

import org.json.JSONObject

internal interface StoryCallbacks {
    fun pauseStory(hide: Boolean? = null)
    fun resumeStoryWithAutoAdvance(storyAutoAdvance: Boolean? = null)
    fun setStoryVisible(visible: Boolean)
    fun setAudioEnabled(enabled: Boolean)
    fun showSlide(muteState: MuteState, which: Int)
    fun onStoryChanged(which: Int)
    fun onSlideProgress(scrollState: Int, which: Int)
    fun onStoryViewed(which: Int)
    fun onStoryCompleted(which: Int)
    fun sendStoryData(data: JSONObject, which: Int, storyCount: Int)
    fun onPageSelected(position: Int)
    fun trackEvent(which: Int, type: String, tag: String?, value: Double)
}
