package app.theme

/**
 * How featured (pinned) stories are drawn: colors as ARGB ints, width in pixels.
 */
class StoryFeaturedStyle(val borderColor: Int, val borderWidth: Int, val textColor: Int, val backgroundColor: Int)
