/*
 * Checks how UrlLoadingClient routes links when the browser type is the in-app browser. An http
 * link starts the web-view screen with the address in the extra_url extra. A mailto link starts a
 * send-to intent. Both calls return true, so the client reports each load as handled.
 */
package app.stories2

import android.app.Activity
import android.content.Intent
import app.model.BrowserType
import com.calbedex.android_sdk.ui.view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlLoadingClientTest {
    @Test
    fun storyLinksOpenInTheInAppBrowserAndMailLinksInAMailApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The trailing lambda does nothing here.
        val client = UrlLoadingClient(activity, BrowserType.IN_APP_BROWSER) {}

        assertTrue(client.shouldOverrideUrlLoading(null, "https://shop.example/sale"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, browser.component!!.className)
        assertEquals("https://shop.example/sale", browser.getStringExtra("extra_url"))

        // nextStartedActivity takes the oldest recorded start off the queue, so this reads the
        // mail intent and not the browser one again.
        assertTrue(client.shouldOverrideUrlLoading(null, "mailto:help@shop.example"))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@shop.example", mail.dataString)
    }
}
