/*
 * Reads the translucent and fullscreen flags from an Activity's window, and applies a
 * ThemeConfiguration to a window.
 */
package app.support

import android.app.Activity
import android.view.Window
import android.view.WindowManager

fun Activity.isTranslucentNavigation(): Boolean {
    return (window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
}

fun Activity.isTranslucentStatus(): Boolean {
    return (window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
}

fun Activity.isFullscreen(): Boolean {
    return (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
}

fun applyThemeConfiguration(themeConfiguration: ThemeConfiguration?, window: Window) {
    // Colors are set only when non-null, and flags are only added, never cleared. A null
    // configuration adds only FLAG_FULLSCREEN, while a configuration with isWindowFullScreen false
    // adds no fullscreen flag.
    themeConfiguration?.run {
        navigationBarColor?.let { window.navigationBarColor = it }
        statusBarColor?.let { window.statusBarColor = it }
        if (isNavigationBarTranslucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        if (isStatusBarTranslucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (isWindowFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    } ?: window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
