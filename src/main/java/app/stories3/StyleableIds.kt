/*
 * Exposes the StoriesView styleable attribute array from R through a getter.
 */
package app.stories3

/**
 * Styleable attribute sets of the SDK's views.
 */
object StyleableIds {
    val StoriesView: IntArray get() = R.styleable.StoriesView
}
