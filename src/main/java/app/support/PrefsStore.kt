/*
 * Wraps the SDK's shared preferences, prefixing every key with "calbedex_me_" and writing with
 * apply.
 */
package app.support

import android.content.SharedPreferences
import app.stories3.StorySdk

class PrefsStore private constructor() {

    private val preferences: SharedPreferences
        get() = StorySdk.instance.preferences

    companion object {
        val instance: PrefsStore by lazy { PrefsStore() }
    }

    private fun prefixedKey(key: String) = "calbedex_me_$key"

    fun remove(key: String) {
        preferences.edit().remove(prefixedKey(key)).apply()
    }

    /**
     * The string template turns a missing value into the text "null", so this never returns Kotlin
     * null.
     */
    fun getString(key: String) = "${preferences.getString(prefixedKey(key), null)}"

    fun putString(key: String, value: String) {
        preferences.edit().putString(prefixedKey(key), value).apply()
    }
}
