/*
 * Drives push messages through the messaging service and checks what the app builds from them: the
 * posted system notification, its channel's sound and vibration, and the rows of the notifications
 * screen. push hands a data map to a freshly created service. notificationsScreen reaches the
 * screen from home's button. rows and message read back what the list shows once settle lets
 * pending work finish. The first test depends on call order: one push comes before the settings
 * change and one after, so only the second channel reflects the chosen tone, vibration level and
 * repeat switch.
 */
package com.obvalin

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Keys
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTest() {
    /** Delivers a push message the way the messaging service receives it. */
    private fun push(vararg data: Pair<String, String>) {
        // The action is the one the messaging service receives push data under, and each pair
        // becomes a string extra, the form the data map arrives in.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { intent.putExtra(it.first, it.second) }
        // create followed by startCommand runs the service's normal delivery path once; the flags
        // 0 and start id 1 carry no meaning for the test.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun notificationsScreen(): NotificationsActivity {
        signIn().findViewById<View>(R.id.btnNotifications).performClick()
        // The non-null assertion fails the test if the home button started nothing.
        return open<NotificationsActivity>(nextStarted()!!).also { settle() }
    }

    /** Each row's texts (time and type, address, status). */
    private fun rows(screen: NotificationsActivity): List<List<String>> {
        // It settles first so the adapter has laid out its rows; only attached children are read,
        // so rows scrolled out of view would be missing.
        settle()
        val list = screen.findViewById<RecyclerView>(R.id.rvNotificationsList)
        return (0 until list.childCount).map { row ->
            listOf(R.id.tvTimeAndType, R.id.tvAddress, R.id.tvTaskStatus).map { list.getChildAt(row).findViewById<TextView>(it).text.toString() }
        }
    }

    private fun message(screen: NotificationsActivity) = screen.findViewById<TextView>(R.id.tvMessage).text.toString()

    @Test
    fun pushIsStoredPostedAndListedThenClearedRefreshedAndClosed() {
        push("job_type_code" to "3", "flag" to "1", "address" to "1 High St", "cust_name" to "Ann")
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications
        assertEquals("Updated: Ann, 1 High St", posted.single().extras.getString(Notification.EXTRA_TEXT))
        // nothing chosen in Settings: the default sound, the long pattern, played once
        var channel = manager.getNotificationChannel(posted.single().channelId)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.sound)
        assertTrue(channel.vibrationPattern.size > 2)
        // The repeat switch is still off here, so the insistent bit must be clear and the sound
        // plays once.
        assertEquals(0, posted.single().flags and Notification.FLAG_INSISTENT)
        val screen = notificationsScreen()
        val row = rows(screen).single()
        // The first text is a clock time, a three-letter month and a day, then the type;
        // job_type_code 3 is expected to read as Pickup and flag 1 as Updated.
        assertTrue(row[0], row[0].matches(Regex("\\d{1,2}:\\d{2}\\D*, \\p{L}{3} \\d{1,2} - Pickup")))
        assertEquals(listOf("Ann, 1 High St", "Updated"), row.drop(1))
        // Tone, vibration level and repeat are stored before the second push, so the channel built
        // for that push must pick them up.
        notificationTones("Bell", "Marimba")
        AppManager.getInstance().setNotificationToneName(app, "Marimba")
        AppManager.getInstance().setNotificationVibration(app, Constants.VibrationLevel.SYSTEM.ordinal)
        AppManager.getInstance().saveSetting(app, Keys.Setting.REPEAT_NOTIFICATIONS, true)
        push("job_type_code" to "4", "flag" to "1", "address" to "2 Low Rd", "cust_name" to "Ben")
        val second = shadowOf(manager).allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT)!!.contains("Ben") }
        channel = manager.getNotificationChannel(second.channelId)
        // The chosen tone's content address replaces the default sound.
        assertEquals(Uri.parse("content://media/internal/audio/media/1"), channel.sound)
        // At the System level the channel keeps no pattern of its own but still vibrates.
        assertEquals(null, channel.vibrationPattern)
        assertTrue(channel.shouldVibrate())
        assertEquals(Notification.FLAG_INSISTENT, second.flags and Notification.FLAG_INSISTENT)
        // Refreshing reloads the stored list with the newest push first, so Ben precedes Ann.
        screen.onRefresh()
        assertEquals(listOf("Ben, 2 Low Rd", "Ann, 1 High St"), rows(screen).map { it[1] })
        screen.findViewById<View>(R.id.tvClearNotifications).performClick()
        settle()
        assertTrue(dialogText().contains("Do you want to clear all notifications?"))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(emptyList<List<String>>(), rows(screen))
        assertEquals("No notifications for now", message(screen))
        screen.findViewById<View>(R.id.llCloseMenu).performClick()
        assertTrue(screen.isFinishing)
        // Closing through the menu finishes the screen with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun rowsAreNewestFirstAndOnlyPickupAndDeliveryNameTheirType() {
        // Flag 4 reads as Deleted and flag 1 as Updated; with no cust_name, the address stands
        // alone.
        push("job_type_code" to "1", "flag" to "4", "address" to "3 Mill Ln")
        push("job_type_code" to "4", "flag" to "1", "address" to "2 Low Rd", "cust_name" to "Ben")
        val rows = rows(notificationsScreen())
        assertEquals(listOf("Ben, 2 Low Rd", "3 Mill Ln"), rows.map { it[1] })
        assertEquals(listOf("Updated", "Deleted"), rows.map { it[2] })
        assertTrue(rows[0][0].endsWith(" - Delivery"))
        // Job type 1 names no type, so the first text ends after the time and the date with no " -
        // " suffix.
        assertTrue(rows[1][0], rows[1][0].matches(Regex("\\d{1,2}:\\d{2}\\D*")))
    }
}
