package ui.display

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService

object ActivityContextFinder {
    /**
     * Unwraps the context down to an Activity, an InputMethodService,
     * or the last wrapper that has no base context.
     * @param context the context to unwrap
     */
    fun findUiContext(context: Context): Context {
        var iterator = context
        while (iterator is ContextWrapper) {
            // Activity and InputMethodService are both ContextWrapper subclasses, so they can only
            // be met inside this loop.
            if (iterator is Activity) {
                return iterator
            }
            if (iterator is InputMethodService) {
                return iterator
            }

            // A wrapper with no base is returned as it is rather than rejected.
            if (iterator.baseContext == null) {
                return iterator
            } else {
                iterator = iterator.baseContext
            }
        }

        // This is reached only when the chain ends in a non-wrapper Context.
        throw IllegalArgumentException("Context $context is not a UiContext")
    }
}
