/*
 * Rotates each ViewPager2 page about a vertical edge as it scrolls, so neighbouring pages look
 * like two faces of a cube. Pages more than one page away from the centre are hidden.
 */
package app.slider

import android.view.View

import androidx.viewpager2.widget.ViewPager2

class CubePageTransformer : ViewPager2.PageTransformer {
    private val cameraDistanceFactor = 8f

    override fun transformPage(page: View, position: Float) {
        val cameraDist = page.height * cameraDistanceFactor
        page.cameraDistance = cameraDist
        // Pages left of centre (negative position) turn about their right edge and the others
        // about their left edge, so the two visible pages stay joined at the shared edge.
        page.pivotX = if (position < 0f) page.width.toFloat() else 0f
        page.pivotY = page.height / 2f
        when {
            // NaN also lands here, because !(NaN <= 1f) is true.
            position < -1f || !(position <= 1f) -> {
                page.alpha = 0f
            }
            else -> {
                page.alpha = 1f
                // The angle is linear in position, so position -0.5 gives -45 degrees and position
                // 1 gives 90.
                page.rotationY = 90f * position
            }
        }
    }
}
