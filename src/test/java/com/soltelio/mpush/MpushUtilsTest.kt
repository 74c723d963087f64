/*
 * Checks two MpushUtils helpers against the application context. One creates notification
 * channels. The other handles custom text replacements, which are kept in shared preferences and
 * applied to message text.
 */
package com.soltelio.mpush

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MpushUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun createsChannelsWithTheirSettings() {
        MpushUtils.createNotificationChannel(context, "news", "News", "Daily news")
        val sound = Uri.parse("content://sounds/bell")
        MpushUtils.createNotificationChannelWithSound(context, "alarm", "Alarm", "Loud", sound)

        val manager = context.getSystemService(NotificationManager::class.java)!!
        val news = manager.getNotificationChannel("news")
        assertEquals("News", news.name)
        assertEquals("Daily news", news.description)
        // Channels created this way get high importance, with vibration, lights and a badge.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.importance)
        assertTrue(news.shouldVibrate() && news.shouldShowLights() && news.canShowBadge())
        val alarm = manager.getNotificationChannel("alarm")
        assertEquals(sound, alarm.sound)
        // The channel created with a sound uses alarm audio attributes.
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, alarm.audioAttributes.usage)
    }

    @Test
    fun customReplacementsAreSavedAppliedInOrderAndCleared() {
        assertNull(MpushUtils.getCustomReplacements(context))
        // The linked map keeps the order x, y, {who}. Replacements run in that order, so x becomes
        // y and then z.
        MpushUtils.saveCustomReplacements(context, linkedMapOf("x" to "y", "y" to "z", "{who}" to "Ann"))

        assertEquals(mapOf("x" to "y", "y" to "z", "{who}" to "Ann"), MpushUtils.getCustomReplacements(context))
        // That chaining turns the text into Hi Ann, z. The map is stored under
        // mpush_customReplacements.
        assertEquals("Hi Ann, z", MpushUtils.replaceCustomText(context, "Hi {who}, x"))
        assertTrue(MpushUtils.getPreferences(context)!!.contains("mpush_customReplacements"))

        MpushUtils.clearCustomReplacements(context)
        assertNull(MpushUtils.getCustomReplacements(context))
        // After clearing, text passes through unchanged and the map reads back as null.
        assertEquals("Hi {who}, x", MpushUtils.replaceCustomText(context, "Hi {who}, x"))
    }
}
