/*
 * Gathers the R.id values the SDK's views look up, behind getters, so that callers find views
 * without naming R directly.
 */
package app.stories3

/**
 * View ids of the app's layouts.
 */
object ViewIds {
    val storyContainer: Int get() = R.id.storyContainer
    val webView: Int get() = R.id.webView
    val imageView: Int get() = R.id.imageView
    /**
     * viewPager maps to R.id.pager and gestureOverlay to R.id.gestures, so these property names
     * differ from the ids used in the layouts.
     */
    val viewPager: Int get() = R.id.pager
    val gestureOverlay: Int get() = R.id.gestures
    val recycler: Int get() = R.id.recycler
    val tvErrorMsg: Int get() = R.id.tvErrorMsg
    val tvTitle: Int get() = R.id.tvTitle
    val vHeaderBorder: Int get() = R.id.vHeaderBorder
    val progressBar: Int get() = R.id.progressBar
    val mcvRoot: Int get() = R.id.mcvRoot
    val llContainer: Int get() = R.id.llContainer
    val flContainer: Int get() = R.id.flContainer
    val leftArrowButton: Int get() = R.id.leftArrowButton
    val leftArrowContainer: Int get() = R.id.leftArrowContainer
    val leftArrowImageView: Int get() = R.id.leftArrowImageView
    val rightArrowButton: Int get() = R.id.rightArrowButton
    val rightArrowContainer: Int get() = R.id.rightArrowContainer
    val rightArrowImageView: Int get() = R.id.rightArrowImageView
}
