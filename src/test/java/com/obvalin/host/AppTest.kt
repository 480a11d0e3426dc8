package com.obvalin.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvalin.HomeActivity
import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.Config
import com.obvalin.model.FleetInfo
import com.obvalin.utility.Prefs
import fleetserver.FleetServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

/**
 * Base of the app's tests: each test gets a fresh fleet-server replacement on 127.0.0.1, reached through the app's
 * own manual server setting, and a device with the permissions granted, location on and a position fix.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: FleetServer
    lateinit var locations: ShadowLocationManager
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        forgetSnackbars()
        server = FleetServer.start(0)
        // The same two calls the app's manual-server dialog makes.
        Prefs.with(app).save("obvalin_app_manual_mode", server.url())
        Config.setAppMode(app, "MANUAL")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.simulateLocation(position())
    }

    @After
    fun stopHost() {
        server.stop()
    }

    /**
     * A fresh process: the snackbar queue (a library singleton that outlives the test's main looper) forgets the
     * snackbars of earlier tests, so a new one is not left waiting behind one that never times out.
     */
    private fun forgetSnackbars() {
        val queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        val manager = queue.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (name in listOf("currentSnackbar", "nextSnackbar")) queue.getDeclaredField(name).apply { isAccessible = true }.set(manager, null)
    }

    fun position(latitude: Double = 51.5074, longitude: Double = -0.1278, provider: String = LocationManager.GPS_PROVIDER) =
        Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    /** Runs the main looper, its clock moving 50 ms a pass, until [done] or the real-time deadline. */
    fun waitFor(millis: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Lets the main looper run for [millis] of its own clock (answers from the server included). */
    fun settle(millis: Long = 500) = waitFor(millis) { false }

    /** Gives the device these notification tones, in the media store that RingtoneManager reads. */
    fun notificationTones(vararg titles: String) {
        val media = object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
                MatrixCursor(projection).apply {
                    if (uri.toString().contains("internal")) for ((id, title) in titles.withIndex()) {
                        addRow(projection!!.map { if (it == "_id") id else if (it.startsWith("title")) title else uri.toString() })
                    }
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        }
        media.attachInfo(app, ProviderInfo().apply { authority = "media" })
        ShadowContentResolver.registerProviderInternal("media", media)
    }

    /** Starts the launcher as the device does and waits for the sign-in screen. */
    fun launch(intent: Intent? = null): LauncherActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        locations.simulateLocation(position())
        waitFor { launcher.findViewById<View>(R.id.btnSignIn)?.isShown == true }
        return launcher
    }

    /** Types into the sign-in form and taps Sign in. */
    fun typeAndSignIn(launcher: LauncherActivity, email: String, password: String) {
        launcher.findViewById<TextView>(R.id.etEmail).text = email
        launcher.findViewById<TextView>(R.id.etPassword).text = password
        launcher.findViewById<View>(R.id.btnSignIn).performClick()
    }

    /** Signs in through the sign-in screen and opens the home screen the app starts, as the device would. */
    fun signIn(email: String = "ann@example.com", password: String = "ride1234"): HomeActivity {
        val launcher = launch()
        typeAndSignIn(launcher, email, password)
        var next: Intent? = null
        check(waitFor { nextStarted().also { next = it } != null }) { "no screen after sign-in: " + screenText(launcher) }
        return Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
    }

    /** The fleet info the signed-in home screen was given. */
    fun fleetInfo(home: HomeActivity): FleetInfo = home.intent.extras!!.getParcelable(FleetInfo::class.java.name)!!

    /** The next activity of the app that was started (intents for system screens are skipped), or null. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.className?.startsWith("com.obvalin.") == true) return intent
        }
    }

    /** Builds and shows the activity that [intent] (started by the app) names. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The visible texts (hints in brackets) of the activity's window. */
    fun screenText(activity: Activity): String = StringBuilder().also { dump(activity.window.decorView, it) }.toString()

    /** The visible texts of the dialog on top, or "" when none shows. */
    fun dialogText(): String {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return ""
        if (!dialog.isShowing) return ""
        return StringBuilder().also { dump(dialog.window!!.decorView, it) }.toString()
    }

    private fun dump(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            if (!view.text.isNullOrEmpty()) out.append(view.text).append('\n')
            else if (!view.hint.isNullOrEmpty()) out.append('[').append(view.hint).append("]\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), out)
    }
}
