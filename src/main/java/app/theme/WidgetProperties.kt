package app.theme

/**
 * Item width, height and spacing in pixels; null when the widget's style does not set them.
 */
class WidgetProperties(val itemWidth: Int?, val itemHeight: Int?, val itemSpacing: Int?)
