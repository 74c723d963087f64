/*
 * Maps layout roles to R.layout ids; sliderActivity points at fragment_story_viewer, not at an
 * activity layout.
 */
package app.stories3

/**
 * Layout resource ids, read by name from the app's R.
 */
object LayoutIds {
    val storyViewer: Int get() = R.layout.story_viewer
    val storyHandler: Int get() = R.layout.story_handler
    val sliderActivity: Int get() = R.layout.fragment_story_viewer
    val stories_view: Int get() = R.layout.stories_view
}
