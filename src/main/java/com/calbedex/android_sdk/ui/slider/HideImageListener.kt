/*
 * Removes the cover image from the layout once its fade-out animation ends, by setting it to GONE
 * on the owning activity.
 */
package com.calbedex.android_sdk.ui.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class HideImageListener(
    private val activity: CyteZoHandlerActivity
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        activity.imageView.visibility = View.GONE
    }
}
