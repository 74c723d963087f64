/*
 * Two visibility states, hidden or visible, without string values.
 */
package app.model

enum class Visibility {
    HIDDEN,
    VISIBLE,
}
