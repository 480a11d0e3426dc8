/*
 * Covers the settings screen and the home buttons that lead to it: vehicle saving with its wait
 * and retry, stored toggles, tone, vibration, language, navigation app, map style, data-rights
 * requests and the navigation helper. settings signs in only once per test and reopens the screen
 * on each call, so a second call shows what was stored. tapText finds a visible text in the
 * topmost showing dialog, or else on the screen, and clicks its nearest clickable ancestor.
 * returned backs out and hands over the result intent, and serverFleetInfo reads the agent back
 * from the server with the stored token.
 */
package com.obvalin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.host.AppTest
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.Translation
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.net.ServerSocket

class SettingsTest : AppTest() {
    private lateinit var home: HomeActivity

    /** Signs in (once) and opens Settings from the home screen's button. */
    private fun settings(): SettingsActivity {
        // home is reused, so repeated calls reopen Settings from the same home instead of signing
        // in again.
        if (!::home.isInitialized) home = signIn()
        home.findViewById<View>(R.id.btnSettings).performClick()
        return open<SettingsActivity>(nextStarted()!!).also { settle() }
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Taps the shown view with that text (or its nearest clickable parent) in the dialog on top, else the screen. */
    private fun tapText(activity: Activity, text: String) {
        // Only a dialog still showing is searched; otherwise a dismissed latest dialog would hide
        // the screen.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        var view = find(dialog?.window?.decorView ?: activity.window.decorView, text) ?: error("no \"$text\"")
        // Climbs parents until one has a click listener; a text with no clickable ancestor fails
        // with a cast error at the root.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        settle()
    }

    /**
     * Depth-first search of shown views that returns the first TextView whose text matches
     * exactly; hidden subtrees are skipped.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun returned(settings: SettingsActivity): Intent {
        settings.onBackPressed()
        settle()
        assertTrue(settings.isFinishing)
        // Back must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        return shadowOf(settings).resultIntent
    }

    private fun fleetOf(intent: Intent) = intent.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!

    /** The agent as the server now has it, asked through the app's own client. */
    private fun serverFleetInfo(): FleetInfo = RestClient.getApiInterface(app)
        .fleetAccessTokenLogin(mapOf("access_token" to Dependencies.getAccessToken(app))).execute().body()!!
        .toResponseModel(LoginData::class.java).fleetInfo[0]

    @Test
    fun homeOpensEveryScreenWithTheFleetInfoAndKeepsTheOneHandedBack() {
        home = signIn()
        var settingsIntent: Intent? = null
        // Each home button must start its screen with the agent's FleetInfo; the Settings intent
        // is kept so a result can be replayed into home.
        for ((button, screen) in listOf(R.id.btnProfile to "activities.ProfileActivity", R.id.btnSettings to "SettingsActivity",
                R.id.btnSchedule to "activities.ScheduleActivity", R.id.btnCreateTask to "activities.CreateTaskActivity",
                R.id.btnNotifications to "NotificationsActivity")) {
            home.findViewById<View>(button).performClick()
            val started = nextStarted()!!
            assertEquals("com.obvalin.$screen", started.component!!.className)
            assertEquals("Ann Rider", fleetOf(started).name)
            if (button == R.id.btnSettings) settingsIntent = started
        }
        val renamed = fleetInfo(home).apply { name = "Ann Changed" }
        // Replaying a renamed FleetInfo as Settings' result must update both home's name and what
        // home passes on next.
        shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK,
                Intent().putExtra(FleetInfo::class.java.name, renamed))
        assertEquals("Ann Changed", text(home, R.id.tvName))
        home.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals("Ann Changed", fleetOf(nextStarted()!!).name)
    }

    @Test
    fun vehicleSaveRefusesBackWhileSavingOffersRetryAndHandsBackTheNewType() {
        val settings = settings()
        assertEquals("Bicycle", text(settings, R.id.tvVehicleName))
        tap(settings, R.id.rlEditVehicle)
        // For the Bicycle type the model field is hidden and the colour is prefilled.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.etModel).visibility)
        assertEquals("Green", text(settings, R.id.etColor))
        tap(settings, R.id.rlCar)
        for ((field, value) in listOf(R.id.etModel to "Estate", R.id.etLicensePlate to "XY99 ZZZ", R.id.etColor to "Blue")) {
            settings.findViewById<EditText>(field).setText(value)
        }
        ServerSocket(0).use { silent ->  // takes the request and never answers while open
            Prefs.with(app).save("obvalin_app_manual_mode", "http://127.0.0.1:${silent.localPort}/")
            tap(settings, R.id.btnSubmitVehicleType)
            // The row shows the new type at once, before the server answers.
            assertEquals("Car", text(settings, R.id.tvVehicleName))
            settings.onBackPressed()
            settle()
            assertFalse(settings.isFinishing)
            assertTrue(screenText(settings).contains("Please wait while your data is being updated"))
        }
        // The real address is restored before the silent socket closes; closing it fails the
        // pending save, which shows the error with Retry.
        Prefs.with(app).save("obvalin_app_manual_mode", server.url())
        assertTrue(waitFor { dialogText().contains("Failed to save profile: ") })
        tapText(settings, "Retry")
        // Retry sends the save to the real server, and transport type 5 is expected for Car.
        assertTrue(waitFor { settings.fleetInfo!!.transport_type == "5" })
        assertEquals(listOf("5", "Estate", "XY99 ZZZ", "Blue"), serverFleetInfo().run { listOf(transport_type, transport_desc, license, color) })
        assertEquals("5", fleetOf(returned(settings)).transport_type)
    }

    @Test
    fun cancelledVehicleSaveRestoresTheRowAndLetsBackLeave() {
        val settings = settings()
        tap(settings, R.id.rlEditVehicle)
        tap(settings, R.id.rlFoot)
        // The port is taken and then released, so nothing listens and the save fails at once.
        val closedPort = ServerSocket(0).use { it.localPort }
        Prefs.with(app).save("obvalin_app_manual_mode", "http://127.0.0.1:$closedPort/")
        tap(settings, R.id.btnSubmitVehicleType)
        assertTrue(waitFor { dialogText().contains("Failed to save profile: ") })
        tapText(settings, "Cancel")
        // Cancel restores the previous type, and the result still carries 2, the Bicycle value.
        assertEquals("Bicycle", text(settings, R.id.tvVehicleName))
        assertEquals("2", fleetOf(returned(settings)).transport_type)
    }

    @Test
    fun togglesAreStoredAndSurviveARestart() {
        val settings = settings()
        // Each row tap flips its switch on.
        for (row in listOf(R.id.rlToggleMapTraffic, R.id.rlTogglePowerSaver, R.id.rlRepeatNotifications)) tap(settings, row)
        // A fresh screen reads the switches back from storage.
        val again = settings()
        for (switch in listOf(R.id.chkToggleMapTraffic, R.id.chkTogglePowerSaver, R.id.chkRepeatNotifications)) {
            assertTrue(again.findViewById<SwitchCompat>(switch).isChecked)
        }
    }

    @Test
    fun pickedNotificationToneIsStoredAndShown() {
        notificationTones("Bell", "Chime")
        val settings = settings()
        // With no tone chosen, the row reads Default.
        assertEquals("Default", text(settings, R.id.tvNotificationsTone))
        tap(settings, R.id.rlToggleNotificationSound)
        tapText(settings, "Chime")
        assertEquals("Chime", text(settings, R.id.tvNotificationsTone))
        assertEquals("Chime", text(settings(), R.id.tvNotificationsTone))
    }

    @Test
    fun vibrationLevelIsStoredAndShown() {
        val settings = settings()
        // The default vibration level reads Long.
        assertEquals("Long", text(settings, R.id.tvNotificationVibrations))
        tap(settings, R.id.rlToggleNotificationVibrations)
        tap(settings, R.id.rlSystemVibration)
        assertEquals("System", text(settings, R.id.tvNotificationVibrations))
        assertEquals("System", text(settings(), R.id.tvNotificationVibrations))
    }

    @Test
    fun pickedLanguageStoresItsTranslationsUsedAfterRestart() {
        val settings = settings()
        tap(settings, R.id.llChangeLanguage)
        // Languages load asynchronously, so this polls until the choice appears.
        assertTrue(waitFor { find(settings.window.decorView, "Français") != null })
        tapText(settings, "Français")
        assertTrue(waitFor { text(settings, R.id.tvChangeLanguage) == "Français" })
        assertEquals("fr", AppManager.getInstance().getLanguage(app))
        val again = settings()
        // The reopened screen takes its title and button texts from the stored French strings.
        assertEquals("Paramètres", text(again, R.id.tvTitle))
        assertEquals("Envoyer", text(again, R.id.btnSubmitVehicleType))
        assertEquals("Français", text(again, R.id.tvChangeLanguage))
    }

    @Test
    fun restringGivesTheStoredTranslationElseTheAppsOwnString() {
        val settings = Robolectric.buildActivity(Activity::class.java).get()
        assertEquals("Settings", Restring.getString(settings, R.string.settings))
        // Once translations are stored, a key present in the map returns its translation, and a
        // missing key such as vibrations_text falls back to the app's own string.
        AppManager.getInstance().setLanguageStrings(settings, Translation().apply { strings = mapOf("settings" to "Ajustes") }, "es")
        assertEquals("Ajustes", Restring.getString(settings, R.string.settings))
        assertEquals("Vibrations", Restring.getString(settings, R.string.vibrations_text))
        // Storing an empty Translation makes every key fall back to the app's own text.
        AppManager.getInstance().setLanguageStrings(settings, Translation(), "de")
        assertEquals("Settings", Restring.getString(settings, R.string.settings))
    }

    @Test
    fun navigationAppAndMapStyleAreStoredAndBackReportsTheStyleChange() {
        val settings = settings()
        tap(settings, R.id.llSelectApp)
        tap(settings, R.id.rlWaze)
        tap(settings, R.id.llMapStyle)
        tap(settings, R.id.rlDarkMap)
        assertEquals(listOf("Waze", "Night view"), listOf(text(settings, R.id.tvNavigationApp), text(settings, R.id.tvMapStyle)))
        val result = returned(settings)
        // A style changed in this visit is reported as 1.
        assertEquals(1, result.getIntExtra("map_style_changed", 0))
        assertEquals("Ann Rider", fleetOf(result).name)
        val again = settings()
        assertEquals(listOf("Waze", "Night view"), listOf(text(again, R.id.tvNavigationApp), text(again, R.id.tvMapStyle)))
        // The -1 default proves the extra is present and set to 0 when nothing changed.
        assertEquals(0, returned(again).getIntExtra("map_style_changed", -1))
    }

    @Test
    fun rightRequestIsSubmittedWithItsReasonAndDiscardSendsNothing() {
        val settings = settings()
        tap(settings, R.id.rlRights)
        tapText(settings, "Access my data")
        // Choosing a right opens a dialog that prompts for a reason.
        assertTrue(dialogText().contains("[Add a reason]"))
        tapText(settings, "Discard")
        // Waiting a second lets any request finish, so the absent confirmation shows that Discard
        // sent nothing.
        settle(1000)
        assertFalse(screenText(settings).contains("has been submitted"))
        tap(settings, R.id.rlRights)
        tapText(settings, "Delete my data")
        // The reason is typed into the dialog's input before Submit.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etDialogInput).setText("Leaving the fleet")
        tapText(settings, "Submit")
        assertTrue(waitFor { screenText(settings).contains("Your request \"Delete my data\" has been submitted") })
    }

    @Test
    fun navigationHelperAsksForTheOverlayAndAutoStartOpensTheMakersScreen() {
        home = signIn()
        // The auto-start component is registered so the package manager resolves it and the row
        // can open it.
        val autoStart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(autoStart)
        val settings = settings()
        // The helper starts off, and tapping it asks for the overlay permission.
        assertFalse(settings.findViewById<SwitchCompat>(R.id.chkNavHelper).isChecked)
        tap(settings, R.id.rlNavHelper)
        val overlay = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        // Granting the overlay before the result is delivered turns the switch on and reveals the
        // auto-start row.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(settings).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        assertTrue(settings.findViewById<SwitchCompat>(R.id.chkNavHelper).isChecked)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.rlAutoStart).visibility)
        tap(settings, R.id.rlAutoStart)
        assertEquals(autoStart, shadowOf(app).nextStartedActivity.component)
    }
}
