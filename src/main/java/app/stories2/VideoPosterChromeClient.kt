/*
 * Gives WebView video a black placeholder poster and turns the WebView background black whenever a
 * new window is requested. The bitmap is built lazily with a check, a lock and a second check, so
 * each later call returns the same bitmap.
 */
package app.stories2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

class VideoPosterChromeClient : WebChromeClient() {
  private lateinit var posterBitmap: Bitmap
  private val lock = Any()

  // Plain black 10x10 poster, created once on first request.
  override fun getDefaultVideoPoster(): Bitmap {
    if (!::posterBitmap.isInitialized) {
      synchronized(lock) {
        if (!::posterBitmap.isInitialized) {
          val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
          val paint = Paint().apply { color = Color.BLACK }
          Canvas(bitmap).drawRect(0f, 0f, 10f, 10f, paint)
          posterBitmap = bitmap
        }
      }
    }
    return posterBitmap
  }

  override fun onCreateWindow(
    view: WebView?,
    isDialog: Boolean,
    isUserGesture: Boolean,
    resultMsg: Message?,
  ): Boolean {
    view?.setBackgroundColor(Color.BLACK)
    // Defers to the default WebChromeClient behaviour, which returns false and opens no new
    // window.
    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
  }
}
