/*
 * Routes links followed inside a WebView to other apps by scheme, and tells the host when a page
 * finishes loading. Both shouldOverrideUrlLoading overloads go through handleUrl. A true result
 * means the link was handed off, and null passes it back to WebViewClient's default handling.
 * pageVisible is set by the host through setPageVisible and decides whether onPageFinished resumes
 * the story script before it calls onFinishLoading.
 */
package app.stories2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.model.BrowserType
import java.util.concurrent.atomic.AtomicBoolean
import app.util.AppLogger

internal class UrlLoadingClient(
  private val context: Context,
  private var urlPresentationBehaviour: BrowserType,
  private val onFinishLoading: () -> Unit,
) : WebViewClient() {
  /**
   * Read only in onPageFinished and false until setPageVisible(true), so by default no page is
   * resumed.
   */
  private val pageVisible = AtomicBoolean(false)

  // Returns null when the WebView should handle the URL itself.
  private fun handleUrl(uri: Uri?): Boolean? {
    val urlAsString = uri?.toString()
    val scheme = uri?.scheme
    when (scheme) {
      "http",
      "https",
      -> {
        AppLogger.log("Open web page: $urlAsString")

        val intent =
          if (
            urlPresentationBehaviour == BrowserType.IN_APP_BROWSER &&
              urlAsString != null &&
              !urlAsString.contains("play.google.com/store/apps")
          ) {
            // If the launcher throws, an external ACTION_VIEW intent is used instead, which on R
            // and later carries the require-default flag; startActivitySafely logs an
            // ActivityNotFoundException instead of throwing it.
            try {
              InAppBrowserLauncher(context).open(urlAsString)
              return true
            } catch (e: Exception) {
              Intent(Intent.ACTION_VIEW, uri).also {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                  it.flags = it.flags or Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
                }
              }
            }
          } else {
            Intent(Intent.ACTION_VIEW, uri)
          }
        startActivitySafely(intent)
        // Returns true even when no app took the intent, so the WebView never loads http or https
        // links itself.
        return true
      }
      "mailto" -> {
        AppLogger.log("Send Mail: ${urlAsString?.removePrefix("mailto:")}")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        startActivitySafely(intent)
        return true
      }
      "tel" -> {
        AppLogger.log("Start Dialer: ${urlAsString?.removePrefix("tel:")}")
        val intent = Intent(Intent.ACTION_DIAL, uri)
        startActivitySafely(intent)
        return true
      }
      else -> {
        if (uri == null) {
          return null
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply { data = uri }
        // Other schemes start only if some activity resolves them; otherwise null lets the WebView
        // handle the URL.
        if (intent.resolveActivity(context.packageManager) != null) {
          context.startActivity(intent)
          return true
        }
        return null
      }
    }
  }

  /**
   * Catches only ActivityNotFoundException; other exceptions from startActivity propagate to the
   * caller.
   */
  private fun startActivitySafely(intent: Intent): Boolean {
    return try {
      context.startActivity(intent)
      true
    } catch (e: ActivityNotFoundException) {
      AppLogger.log("No activity that can handle this intent: $e")
      false
    }
  }

  fun setPageVisible(visible: Boolean) {
    pageVisible.set(visible)
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    AppLogger.log("URL: $url; isPageVisible: ${pageVisible.get()}")
    if (pageVisible.get()) {
      view?.evaluateJavascript("""window.cytezo.helpers.resumeStoryAndShowControls()""") {
        AppLogger.log("TOGGLE PLAYING - resumeStory() - result: $it")
      }
    }
    onFinishLoading.invoke()
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    return handleUrl(request?.url) ?: super.shouldOverrideUrlLoading(view, request)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    return handleUrl(Uri.parse(url)) ?: super.shouldOverrideUrlLoading(view, url)
  }
}
