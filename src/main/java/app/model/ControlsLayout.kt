/*
 * Internal layout flag: vertically centered controls, or no controls layout.
 */
package app.model

internal enum class ControlsLayout { VERTICAL_CENTERED_CONTROLS, NONE }
