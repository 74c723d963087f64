/*
 * A WebView for story pages with VideoPosterChromeClient set from construction.
 * setJavaScriptInterface must run before page script calls the bridge, and release ends the view's
 * life.
 */
package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import app.slider.StoryJavaScriptBridge
import app.stories2.VideoPosterChromeClient

/**
 * The web view a story page plays in.
 */
class CytezoWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    init {
        webChromeClient = VideoPosterChromeClient()
    }

    /**
     * The page script reaches the bridge as window.CytezoAndroid.executeAction(json).
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    internal fun setJavaScriptInterface(bridge: StoryJavaScriptBridge) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets page video and audio start without a user tap, so stories can autoplay.
        settings.mediaPlaybackRequiresUserGesture = false
        addJavascriptInterface(bridge, JS_INTERFACE_NAME)
    }

    fun release() {
        // The bridge is detached before destroy, and the view must not be used after release.
        removeJavascriptInterface(JS_INTERFACE_NAME)
        stopLoading()
        destroy()
    }

    companion object {
        const val JS_INTERFACE_NAME = "CytezoAndroid"
    }
}
