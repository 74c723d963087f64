/*
 * Writes info and debug messages to Logcat under one fixed tag through static companion calls.
 */
package app.util

import android.util.Log

class AppLogger {
    companion object {
        private const val TAG = "AppLogger"

        fun log(message: String) {
            Log.i(TAG, message)
        }

        fun debug(message: String) {
            Log.d(TAG, message)
        }
    }
}
