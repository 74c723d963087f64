/*
 * Opens a non-null URL in WebViewActivity under the "extra_url" extra; on Android R and later the
 * intent also carries FLAG_ACTIVITY_REQUIRE_DEFAULT.
 */
package app.stories2

import android.content.Context
import android.content.Intent
import com.calbedex.android_sdk.ui.view.WebViewActivity

class InAppBrowserLauncher(private val context: Context) {
  fun open(url: String?) {
    if (url == null) {
      return
    }

    val webIntent = Intent(context, WebViewActivity::class.java)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      webIntent.flags = webIntent.flags or Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
    }
    webIntent.putExtra("extra_url", url)
    context.startActivity(webIntent)
  }
}
