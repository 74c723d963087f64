// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.plugin.platform

import android.view.View

/** An Android view shown inside the Flutter widget tree. */
interface PlatformView {
    fun getView(): View?
    fun dispose()
}
