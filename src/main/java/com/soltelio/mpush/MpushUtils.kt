/*
 * Static helpers for a push-notification component: creating notification channels, reading app
 * metadata and resources, downloading images, and keeping a set of text replacements. The
 * replacement helpers share one private preferences file through getPreferences:
 * saveCustomReplacements serializes a map with Gson under a single key, getCustomReplacements
 * parses it back, replaceCustomText applies it to a string, and clearCustomReplacements deletes
 * the key. Each preferences helper returns null or does nothing when given a null context, because
 * getPreferences yields null then.
 */
package com.soltelio.mpush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MpushUtils {
    companion object {

        fun createNotificationChannel(
            context: Context,
            channelId: String,
            channelName: String,
            channelDescription: String
        ) {
            // Notification channels exist only from API 26, so below that the method returns
            // without doing anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel =
                NotificationChannel(channelId, channelName, importance).apply {
                    description = channelDescription
                    enableLights(true)
                    setShowBadge(true)
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            // If a channel with this id already exists, the platform keeps most of its current
            // settings, so later changes to lights, vibration or visibility here do not reach it.
            notificationManager.createNotificationChannel(channel)
        }

        fun createNotificationChannelWithSound(
            context: Context,
            channelId: String,
            channelName: String,
            channelDescription: String,
            sound: Uri
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            // USAGE_ALARM plays the channel sound on the alarm audio stream, so its volume follows
            // the alarm setting rather than the notification one.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel =
                NotificationChannel(channelId, channelName, importance).apply {
                    description = channelDescription
                    enableLights(true)
                    setShowBadge(true)
                    enableVibration(true)
                    setSound(sound, audioAttributes)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            notificationManager.createNotificationChannel(channel)
        }

        fun getAppName(context: Context): String {
            val appInfo = context.applicationInfo
            val stringId = appInfo.labelRes
            // A labelRes of 0 means the label was declared as literal text rather than a string
            // resource, so nonLocalizedLabel is used; otherwise the resource is resolved for the
            // current locale.
            return if (stringId == 0) appInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        }

        fun downloadBitmap(imageUrl: String): Bitmap? {
            var connection: HttpURLConnection? = null
            // Performs blocking network I/O and must run off the main thread. Any failure, whether
            // a malformed URL, a connection error or a non-image body, ends as null, and
            // decodeStream also returns null for data it cannot decode.
            return try {
                val url = URL(imageUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                input.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // connection is still null if URL parsing or openConnection threw, hence the safe
                // call.
                connection?.disconnect()
            }
        }

        // Replacements are stored as a JSON map in the mpush preferences.
        fun getCustomReplacements(context: Context): Map<String, String>? {
            val json = getPreferences(context)?.getString("mpush_customReplacements", null)
            return json?.let {
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic Map<String, String> type at
                // runtime, which a plain class literal would erase.
                val type: Type = object : TypeToken<Map<String, String>>() {
                }.type
                gson.fromJson<Map<String, String>>(it, type)
            }
        }

        fun getDrawableId(context: Context, name: String): Int {
            // Looked up by name at runtime in the app's own package; 0 means no drawable of that
            // name exists, and callers must treat it as not found.
            return context.resources.getIdentifier(
                name, "drawable", context.packageName
            )
        }

        fun getLaunchIntent(context: Context): Intent? {
            // Null when the package declares no launcher activity.
            return context.packageManager.getLaunchIntentForPackage(context.packageName)
        }

        fun getRawResourceId(context: Context, name: String): Int {
            return context.resources.getIdentifier(name, "raw", context.packageName)
        }

        fun getPreferences(context: Context?): SharedPreferences? {
            return context?.getSharedPreferences(
                "mpushPreferences", Context.MODE_PRIVATE
            )
        }

        fun getPreferencesEditor(context: Context?): SharedPreferences.Editor? {
            val preferences = getPreferences(context)
            return preferences?.edit()
        }

        // Applies every stored key -> value replacement to the given text.
        fun replaceCustomText(context: Context, baseText: String): String {
            val customReplacements = getCustomReplacements(context)
            var result = baseText
            // Replacements run in the map's iteration order on the progressively updated text, so
            // a later key can match text an earlier value inserted: with a→b then b→c, "a" becomes
            // "c". A missing map leaves baseText unchanged.
            customReplacements?.forEach { (key, value) ->
                result = result.replace(key, value)
            }
            return result
        }

        fun hasNonNullValue(json: JSONObject, key: String): Boolean {
            // JSONObject.has is true for keys mapped to JSON null, so isNull is needed to reject
            // them.
            return json.has(key) && !json.isNull(key)
        }

        fun clearCustomReplacements(context: Context) {
            getPreferencesEditor(context)?.remove("mpush_customReplacements")?.apply()
        }

        fun saveCustomReplacements(
            context: Context, map: Map<String, String>
        ) {
            val gson = Gson()
            val json = gson.toJson(map)
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so an immediate getCustomReplacements already sees the new map.
            getPreferencesEditor(context)?.putString("mpush_customReplacements", json)?.apply()
        }
    }
}
