/*
 * Horizontal alignment for widget titles and story titles.
 */
package app.theme

enum class TextAlignment { LEFT, CENTER, RIGHT }
