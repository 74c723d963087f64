package model

import ads.AdsConfigEntity
import ads.WidgetEntity
import ads.WidgetStyle

/**
 * A stored widget with its style and, when the widget has ads, their configuration.
 */
class WidgetPage(
    val widgetEntity: WidgetEntity,
    val style: WidgetStyle,
    val adsConfig: AdsConfigEntity?
) {
    /** The widget's additional properties (JSON text), which the widget's theme reads. */
    val config: String?
        get() = widgetEntity.additionalProps
}
