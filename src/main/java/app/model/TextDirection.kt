/*
 * Internal text direction, right-to-left or left-to-right, with no string values.
 */
package app.model

internal enum class TextDirection {
    RTL,
    LTR,
}
