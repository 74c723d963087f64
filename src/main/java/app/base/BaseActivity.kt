/*
 * Gives SDK activities closeScreen, which finishes through supportFinishAfterTransition so that
 * any exit transition plays first.
 */
package app.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the SDK's screens.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Ends the screen at once.
     */
    fun closeScreen() {
        supportFinishAfterTransition()
    }
}
