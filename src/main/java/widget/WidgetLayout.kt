package widget

/**
 * FIXED gives the widget the height computed from its theme; DYNAMIC wraps its content.
 */
enum class WidgetLayout { FIXED, DYNAMIC }
