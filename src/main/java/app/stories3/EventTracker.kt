/*
 * Base event sink whose method throws NullPointerException unless a subclass overrides it.
 */
package app.stories3

open class EventTracker {
    open fun trackEvent(category: String, action: String?, value: Double) {
        throw NullPointerException()
    }
}
