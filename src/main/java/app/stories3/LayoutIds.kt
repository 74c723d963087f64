package app.stories3

/**
 * Layout resource ids, read by name from the app's R.
 */
object LayoutIds {
    val stories_view: Int get() = R.layout.stories_view
}
