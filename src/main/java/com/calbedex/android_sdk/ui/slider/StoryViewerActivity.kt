/*
 * Hosts a StoryViewer fragment that gets the story options passed in the intent. The screen closes
 * when the SDK is not initialized, when no options bundle was given, or when the viewer reports it
 * was dismissed. While a viewer is attached, key events go to it first.
 */
package com.calbedex.android_sdk.ui.slider

import android.os.Bundle
import android.view.KeyEvent
import app.base.BaseActivity
import app.slider.StoryViewer
import app.stories3.LayoutIds
import app.stories3.StorySdk
import app.stories3.StoryViewListener
import app.stories3.ViewIds
import app.support.ConfigKeys

internal class StoryViewerActivity : BaseActivity(),
    StoryViewListener {

    private var storyViewer: StoryViewer? = null

    /**
     * Falls back to normal dispatch when no viewer is attached.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        storyViewer?.onKeyEvent(event) ?: super.dispatchKeyEvent(event)

    override fun onDismissed() {
        super.onDismissed()
        // The reference is dropped before closing so no further key events reach the dismissed
        // viewer.
        storyViewer = null
        closeScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing SDK or a missing options bundle closes the screen, the options case after the
        // layout is set.
        StorySdk
            .takeIf { sdk ->
                sdk.isInitialized()
            }?.instance
            ?.also { instance ->
                window.decorView
                    .setBackgroundColor(
                        instance.backgroundColor )

                setContentView(
                    LayoutIds.storyViewer )

                (intent?.getBundleExtra(ConfigKeys.dataKey()))?.let { opts ->
                    StoryViewer().apply {
                        // The listener, arguments and close suppression are all set before the
                        // commit, so the fragment has them when it starts.
                        setStoryViewerListener( this@StoryViewerActivity )
                        updateArguments( opts )
                        suppressClose()

                        // At once, so a viewer restored after a rotation goes before it makes its
                        // view and pages, and before it can clear this viewer's SDK hooks.
                        supportFragmentManager.beginTransaction()
                            .replace(
                                ViewIds.storyContainer,
                                this)
                            .commitNow()
                    }.also { v ->
                        this.storyViewer = v
                    }
                } ?: run { closeScreen() }
            }
            ?: run { closeScreen() }
    }
}
