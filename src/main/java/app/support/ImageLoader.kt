/*
 * Shows a remote image in an ImageView. It checks an in-memory LRU cache first, then a file in the
 * SDK's image cache directory, and only then downloads on a background coroutine. A successful
 * download goes through cacheAndShow, which fills both caches under the original URL and posts the
 * bitmap to the view on the main thread. If the original URL yields no bitmap,
 * loadFromFallbackUrls retries on the host given for "c77" and then on the one for "aws", keeping
 * the original path.
 */
package app.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import app.stories3.StorySdk
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageLoader {

    /**
     * Each entry counts its bitmap's bytes, so this limit caps the bytes kept: an eighth of the heap.
     */
    val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    companion object {
        val instance: ImageLoader by lazy { ImageLoader() }
    }

    /**
     * Returns null when the connection or read throws IOException, and also when BitmapFactory
     * cannot decode the stream.
     */
    private fun downloadBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        var input: InputStream? = null
        try {
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.connect()

            input = urlConnection.inputStream
            bitmap = BitmapFactory.decodeStream(input)
        } catch (e: IOException) {
            // Download failed; the caller gets null
        } finally {
            input?.close()
        }
        return bitmap
    }

    private suspend fun cacheAndShow(url: String, imageView: ImageView, bitmap: Bitmap) {
        memoryCache.put(url, bitmap)

        // The file name is the URL's hashCode, the same rule loadImage uses to find the file, so
        // the two must change together.
        val name = url.hashCode().toString()
        val file = File(StorySdk.instance.imageCacheDir, name)
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The caller runs this on the IO dispatcher, so the view is touched only after switching
        // to the main thread.
        withContext(Dispatchers.Main) {
            imageView.setImageBitmap(bitmap)
        }
    }

    fun resolveUrl(original: String, fallback: String?): String {
        return try {
            if (fallback.isNullOrEmpty()) return ""
            val originalUrl = URL(original)
            val fallbackUrl = URL(fallback)
            URL(originalUrl.protocol, fallbackUrl.host, originalUrl.file).toString()
        } catch (e: IOException) {
            ""
        }
    }

    /**
     * Caches under key, the original URL, so a later loadImage of that URL hits the cache. Does
     * nothing if fallbackUrls is null or neither entry yields a bitmap.
     */
    private suspend fun loadFromFallbackUrls(key: String, imageView: ImageView, fallbackUrls: Map<String, String>?) {
        fallbackUrls?.let { fallback ->
            // Try the "c77" URL first
            val c77Url = resolveUrl(key, fallback["c77"]).takeIf { it.isNotEmpty() }
            val result = c77Url?.let {
                downloadBitmap(it)
            }
            if (result != null) {
                cacheAndShow(key, imageView, result)
            } else {
                // Try the "aws" URL if "c77" fails
                val awsUrl = resolveUrl(key, fallback["aws"]).takeIf { it.isNotEmpty() }
                val awsResult = awsUrl?.let {
                    downloadBitmap(it)
                }
                if (awsResult != null) {
                    cacheAndShow(key, imageView, awsResult)
                }
            }
        }
    }

    fun loadImage(url: String, imageView: ImageView, fallbackUrls: Map<String, String>?) {
        var bitmap: Bitmap? = memoryCache.get(url)

        if (bitmap == null) {
            val fileCached = File(StorySdk.instance.imageCacheDir, url.hashCode().toString())
            // A disk hit is shown directly but not put into memoryCache, so each later call
            // decodes the file again.
            bitmap = if (fileCached.exists()) {
                BitmapFactory.decodeFile(fileCached.absolutePath)
            } else {
                null
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            // The launched job is stored as the view's tag, replacing any earlier tag.
            imageView.tag = GlobalScope.launch(Dispatchers.IO) {
                val result = downloadBitmap(url)
                if (result != null) {
                    cacheAndShow(url, imageView, result)
                } else {
                    loadFromFallbackUrls(url, imageView, fallbackUrls)
                }
            }
        }
    }
}
