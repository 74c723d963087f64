package model

import app.content.Story
import data.StoriesMeta

/**
 * A stored widget page: the widget, its stories in display order and the base template meta.
 */
class WidgetStories(
    val page: WidgetPage,
    val stories: List<Story>,
    val meta: StoriesMeta?
)
