/*
 * Covers several small helpers, each in isolation. They include the URL-encoding of an ads config
 * as nested JSON, the fromValue parsers of the model enums and parceling of ThemeConfiguration.
 * Applying a theme to a window and the HTTP method a crash report uses are covered too. Each test
 * builds its own objects, so the tests share no state.
 */
package app.support

import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import ads.AdsConfigEntity
import app.model.AdPosition
import app.model.AdProvider
import app.model.Alignment
import app.model.LayoutType
import app.util.CrashReportRequest
import com.sun.net.httpserver.HttpServer
import helpers.CrashReportManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class SmallHelpersTest {
    @Test
    fun adsConfigEncodesNestedJsonWithoutWidgetId() {
        val config = AdsConfigEntity(7, AdProvider.ADMANAGER, 2, 3, 4, true, "Ad & more", "#000", "#fff",
            false, 5, 12, "/unit/path")
        val encoded = config.toEncodedJson()
        // No braces, spaces or slashes survive, which shows the whole JSON string is
        // percent-encoded, ad unit path included.
        assertFalse(encoded.contains('{') || encoded.contains(' ') || encoded.contains('/'))
        val json = JSONObject(URLDecoder.decode(encoded, "UTF-8"))
        assertEquals("ADMANAGER", json.getString("provider"))
        assertEquals(3, json.getInt("frequency"))
        assertEquals("Ad & more", json.getJSONObject("settings").getString("adLabel"))
        assertEquals("/unit/path", json.getJSONObject("config").getString("adUnitPath"))
        // The widget id of 7, passed first to the entity, is left out of the encoded JSON.
        assertFalse(json.has("widgetId"))
    }

    @Test
    fun enumParsersFollowTheirCaseRules() {
        // The parsers follow different rules. Lowercase admanager gives CUSTOM, and null gives
        // null. AdPosition returns null for lowercase left. Alignment accepts middle, and END has
        // code 3. LayoutType returns GRID both for CAROUSEL and for index 5.
        assertEquals(AdProvider.CUSTOM, AdProvider.fromValue("admanager"))
        assertNull(AdProvider.fromValue(null))
        assertEquals(AdPosition.OUTSIDE_RIGHT, AdPosition.fromValue("OUTSIDE_RIGHT"))
        assertNull(AdPosition.fromValue("left"))
        assertEquals(Alignment.CENTER, Alignment.fromValue("middle"))
        assertEquals(3, Alignment.fromValue("END").code)
        assertEquals(LayoutType.GRID, LayoutType.fromValue("CAROUSEL"))
        assertEquals(LayoutType.GRID, LayoutType.fromIndex(5))
    }

    @Test
    fun themeConfigurationSurvivesParcelWithNullColour() {
        val theme = ThemeConfiguration(navigationBarColor = null, isNavigationBarTranslucent = true,
            statusBarColor = Color.RED, isWindowFullScreen = true)
        val parcel = Parcel.obtain()
        theme.writeToParcel(parcel, 0)
        // Rewinding is needed because reading starts at the current position, which writing left
        // at the end.
        parcel.setDataPosition(0)
        assertEquals(theme, ThemeConfiguration.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun applyThemeConfigurationAddsFlagsAndNullForcesFullscreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // With a theme, only the flags it asks for are set, and the status bar takes its colour.
        applyThemeConfiguration(ThemeConfiguration(statusBarColor = Color.BLUE, isStatusBarTranslucent = true), activity.window)
        assertTrue(activity.isTranslucentStatus())
        assertFalse(activity.isTranslucentNavigation() || activity.isFullscreen())
        assertEquals(Color.BLUE, activity.window.statusBarColor)

        val other = Robolectric.buildActivity(Activity::class.java).create().get()
        // A null theme sets fullscreen and leaves both translucent flags clear.
        applyThemeConfiguration(null, other.window)
        assertTrue(other.isFullscreen())
        assertEquals(0, other.window.attributes.flags and (FLAG_TRANSLUCENT_STATUS or FLAG_TRANSLUCENT_NAVIGATION))
        assertTrue(other.window.attributes.flags and FLAG_FULLSCREEN != 0)
    }

    @Test
    fun crashReportSendsGet() {
        // Port 0 lets the system pick a free port, which is read back from server.address. The
        // handler records each request method and answers 204 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val methods = mutableListOf<String>()
        server.createContext("/crash") { exchange ->
            methods += exchange.requestMethod
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            // The list is checked after execute returns and the server has stopped, so exactly one
            // GET must have arrived by then.
            CrashReportRequest("http://127.0.0.1:${server.address.port}/crash", CrashReportManager()).execute()
        } finally {
            server.stop(0)
        }
        assertEquals(listOf("GET"), methods)
    }
}
