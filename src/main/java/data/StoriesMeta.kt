package data

/**
 * The stored base template, as read from `widget_base_template`.
 */
data class StoriesMeta(
    val mode: String?,
    val baseWidgetJsUrl: String?,
    val baseTemplateLastHash: String?
)
