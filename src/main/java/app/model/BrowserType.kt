/*
 * Internal pair of browser choices; each value string equals its constant name.
 */
package app.model

internal enum class BrowserType(val value: String) {
    IN_APP_BROWSER("IN_APP_BROWSER"),
    EXTERNAL_BROWSER("EXTERNAL_BROWSER"),
}
