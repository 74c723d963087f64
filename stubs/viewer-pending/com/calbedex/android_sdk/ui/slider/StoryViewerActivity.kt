package com.calbedex.android_sdk.ui.slider

import android.app.Activity

/**
 * Stand-in for the story viewer screen until the viewer (src/main/java/com/calbedex/android_sdk/
 * ui/slider/StoryViewerActivity.kt and app/slider, issue 6) is in the build: the widget only
 * names this class in the intent it starts. It shows nothing and closes at once. When the real
 * activity joins the build, drop this folder from pom.xml.
 */
internal class StoryViewerActivity : Activity() {
    override fun onResume() {
        super.onResume()
        finish()
    }
}
