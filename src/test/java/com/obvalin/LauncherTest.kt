/*
 * Robolectric tests of the launcher's flows: splash timing, password and stored-token sign-in,
 * forgot password, the server chooser and its manual dialog, the checks a login passes through,
 * waiting for a position fix, falling back when the server does not answer, and sign-up.
 * Dependencies and Prefs hold the stored token, login data and server choice, so tests seed or
 * clear them before starting to pick the path taken. Screens a launcher opens are followed through
 * waitForNext.
 */
package com.obvalin

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.obvalin.activities.SignUpActivity
import com.obvalin.appdata.Config
import com.obvalin.appdata.Dependencies
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.host.AppTest
import com.obvalin.model.LoginData
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

class LauncherTest : AppTest() {
    @Test
    fun startWithoutTokenShowsSplashForOneSecondThenSignIn() {
        val launcher = start()
        // The splash ends between 900 and 1100 ms of looper time: still shown at 900, replaced by
        // sign-in after 200 more.
        idle(900)
        assertTrue(screenText(launcher).contains("Empowering your field force"))
        assertFalse(signInShown(launcher))
        idle(200)
        assertTrue(signInShown(launcher))
        assertTrue(screenText(launcher).contains("Forgot password?"))
        assertFalse(screenText(launcher).contains("Empowering your field force"))
    }

    @Test
    fun signInWithPasswordOpensHomeWithTheAgent() {
        val home = signIn()
        assertEquals("Ann Rider", fleetInfo(home).name)
        assertTrue(screenText(home).contains("Ann Rider"))
        assertEquals("Ann Rider", Dependencies.getLoginData(app).fleetInfo[0].name)
        assertEquals(setOf(1, 2, 3, 4), Dependencies.getActionType(app).mapActionType.keys)
        assertTrue(Dependencies.getLastLanguageUpdateTime(app) > 0)
    }

    @Test
    fun emptyUsernameOrPasswordAsksForItAndSendsNothing() {
        val launcher = launch()
        typeAndSignIn(launcher, "", "ride1234")
        assertTrue(waitFor { screenText(launcher).contains("Please enter your username") })
        // The first prompt runs its time out, so the second is not left waiting in the snackbar queue, which holds
        // it weakly and drops it if a garbage collection comes first.
        idle(3500)
        typeAndSignIn(launcher, "ann@example.com", "")
        assertTrue(waitFor { screenText(launcher).contains("Please enter your password") })
        // After settling, no screen was started and the button reads Sign in again, so the empty
        // field stopped the login.
        settle()
        assertNull(nextStarted())
        assertEquals("Sign in", launcher.findViewById<TextView>(R.id.btnSignIn).text.toString())
    }

    @Test
    fun wrongPasswordShowsServerErrorAndUnlocksForm() {
        val launcher = launch()
        typeAndSignIn(launcher, "ann@example.com", "wrong")
        assertTrue(waitFor { dialogText().contains("Incorrect email or password") })
        assertFormUnlocked(launcher)
        assertNull(nextStarted())
    }

    @Test
    fun storedTokenSignsInThroughSplashAndAnInvalidOneLeadsToSignIn() {
        signIn()
        // signIn stored a token, so a fresh launcher passes through the splash and reaches home
        // without anything typed.
        val again = start()
        assertTrue(screenText(again).contains("Empowering your field force"))
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
        // An unknown token sends the launcher back to sign-in with a session-expired dialog, and
        // the refresh button stays hidden.
        Dependencies.saveAccessToken(app, "no-such-session")
        val launcher = launch()
        assertTrue(signInShown(launcher))
        assertTrue(dialogText().contains("Your session has expired"))
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.btnRefresh).visibility)
    }

    @Test
    fun expiredPlanOnTokenLoginOffersRetryOrLogoutAndLogoutEndsTheSession() {
        // cara's session kept as LoginDataParser keeps one: her token and her login data
        Dependencies.saveAccessToken(app, "expired-plan-session")
        Dependencies.saveLoginData(app, Gson().fromJson("""{"fleetInfo":[{"name":"Cara Late"}]}""", LoginData::class.java))
        start()
        assertTrue(waitFor { dialogText().contains("Your plan expired") })
        // Retry asks the server again; the plan is still expired, so the same dialog comes back.
        tapDialog(BUTTON_POSITIVE)
        assertTrue(waitFor { dialogText().contains("Your plan expired") })
        // Logout clears the stored token and starts LauncherActivity again with manual_logout set,
        // which then shows sign-in.
        tapDialog(BUTTON_NEGATIVE)
        val next = waitForNext()
        assertEquals(LauncherActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("manual_logout", false))
        assertNull(Dependencies.getAccessToken(app))
        val signIn = open<LauncherActivity>(next)
        assertTrue(waitFor { signInShown(signIn) })
        // Calling the token login directly with the old token checks the server side of the
        // logout: the answer must carry status 101.
        val answer = RestClient.getApiInterface(app).fleetAccessTokenLogin(mapOf("access_token" to "expired-plan-session")).execute()
        assertEquals(101, answer.body()!!.status)
    }

    @Test
    fun forgotPasswordValidatesEmailSendsResetAndReturnsToSignIn() {
        val launcher = launch()
        launcher.findViewById<View>(R.id.tvForgotPassword).performClick()
        idle(600)
        // The fragment is looked up after 600 ms of idling, and requireView throws if its view
        // does not exist yet.
        val forgot = ForgotPasswordFragment.getInstance(null)!!.requireView()
        val email = forgot.findViewById<EditText>(R.id.etEmail)
        email.setText("ann@")
        forgot.findViewById<View>(R.id.btnSubmit).performClick()
        // The malformed address is rejected synchronously, with no waitFor, as an error on the
        // field.
        assertEquals("Please enter a valid email", email.error.toString())
        email.setText("ann@example.com")
        forgot.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitFor { dialogText().contains("A reset link has been sent to ann@example.com") })
        tapDialog(BUTTON_POSITIVE)
        assertTrue(waitFor { signInShown(launcher) })
        launcher.findViewById<View>(R.id.tvForgotPassword).performClick()
        idle(600)
        assertFalse(signInShown(launcher))
        launcher.findViewById<View>(R.id.llBack).performClick()
        assertTrue(waitFor { signInShown(launcher) })
    }

    @Test
    fun manualServerFromTheChooserCarriesTheNextRequest() {
        Config.setAppMode(app, "APP")
        // APP mode with no stored manual URL makes the chooser start from APP, as the first
        // assertion checks.
        Prefs.with(app).remove("obvalin_app_manual_mode")
        val launcher = launch()
        val serverName = launcher.findViewById<TextView>(R.id.tvServerName)
        assertEquals("APP", serverName.text.toString())
        serverName.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val manual = ShadowDialog.getLatestDialog() as AlertDialog
        manual.findViewById<EditText>(R.id.etHost)!!.setText("127.0.0.1")
        manual.findViewById<EditText>(R.id.etPort)!!.setText(server.port().toString())
        manual.findViewById<CheckBox>(R.id.cbSignup)!!.isChecked = true
        // The device type asserted after Done differs from these typed digits, so the dialog does
        // not store the raw input.
        manual.findViewById<EditText>(R.id.etDeviceType)!!.setText("99999999999")
        manual.findViewById<View>(R.id.btnDone)!!.performClick()
        settle()
        assertEquals(1492, Dependencies.getDeviceType(app))
        assertEquals("MANUAL", serverName.text.toString())
        assertEquals(server.url(), Config.getServerUrl(app))
        assertTrue(launcher.findViewById<View>(R.id.tvSignUp).isShown)
        typeAndSignIn(launcher, "ann@example.com", "ride1234")
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
    }

    @Test
    fun tokenFromTheManualDialogStartsANewLauncherThatSignsInWithIt() {
        signIn()
        val token = Dependencies.getAccessToken(app)
        // Removing the stored token makes the launcher show sign-in while the test keeps the token
        // to enter by hand.
        Prefs.with(app).remove("access_token")
        val launcher = launch()
        launcher.findViewById<View>(R.id.tvServerName).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val manual = ShadowDialog.getLatestDialog() as AlertDialog
        val field = manual.findViewById<EditText>(R.id.etAccessToken)!!
        assertFalse(field.isShown)
        // The token field stays hidden until the manual URL label is long-pressed.
        manual.findViewById<View>(R.id.tvManualUrl)!!.performLongClick()
        field.setText(token)
        manual.findViewById<View>(R.id.btnDone)!!.performClick()
        // Done with a token finishes this launcher at once and starts a new one, which then signs
        // in with that token and opens home.
        assertTrue(launcher.isFinishing)
        open<LauncherActivity>(waitForNext())
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
    }

    @Test
    fun passwordTapTogglesShownAndBackTwiceExits() {
        val launcher = launch()
        val password = launcher.findViewById<EditText>(R.id.etPassword)
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        assertEquals(hidden, password.inputType)
        password.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT, password.inputType)
        password.performClick()
        assertEquals(hidden, password.inputType)
        // The first back press only shows a prompt; the second one finishes the launcher.
        launcher.onBackPressed()
        assertTrue(waitFor { screenText(launcher).contains("Tap again to exit") })
        assertFalse(launcher.isFinishing)
        launcher.onBackPressed()
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun loginChecksRunInOrderAndEachResumesTheLogin() {
        val launcher = launch()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // No network, no device token and GPS off line up three checks, which the login meets in
        // this order: internet, device registration, location.
        connectivity.setActiveNetworkInfo(null)
        Dependencies.saveDeviceToken(app, null)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        typeAndSignIn(launcher, "ann@example.com", "ride1234")
        assertTrue(waitFor { dialogText().contains("No internet connection") })
        connectivity.setActiveNetworkInfo(network)
        // With the network restored, positive resumes the login, which registers the device and
        // then stops at location.
        tapDialog(BUTTON_POSITIVE)
        assertTrue(screenText(launcher).contains("Registering this device"))
        assertTrue(waitFor { dialogText().contains("Turn on location") })
        assertTrue(Dependencies.getDeviceToken(app)!!.isNotEmpty())
        // Declining location gives up the login and unlocks the form.
        tapDialog(BUTTON_NEGATIVE)
        assertFormUnlocked(launcher)
        assertTrue(launcher.findViewById<View>(R.id.tvForgotPassword).isShown)
        typeAndSignIn(launcher, "ann@example.com", "ride1234")
        assertTrue(waitFor { dialogText().contains("Turn on location") })
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is enabled first, then positive opens the location settings for a result; returning
        // RESULT_OK from there resumes the login to home.
        tapDialog(BUTTON_POSITIVE)
        val settings = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
    }

    @Test
    fun noFixYetWaitsAndTheFirstFixContinuesTheLogin() {
        signInWaitingForFix()
        locations.simulateLocation(position())
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
    }

    @Test
    fun mockPositionWhileWaitingForAFixPointsToDeveloperSettings() {
        val launcher = signInWaitingForFix()
        locations.simulateLocation(position().apply { isMock = true })
        assertTrue(waitFor { dialogText().contains("mock location") })
        tapDialog(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(launcher).nextStartedActivity.action)
        // After the settings intent nothing else was started, so the login did not go on.
        assertNull(nextStarted())
    }

    @Test
    fun noAnswerFromServerOffersRetryOrContinuesOnStoredLoginData() {
        val launcher = launch()
        // A manual server on a closed port makes the request fail without an answer; the launcher
        // shows both a dialog and a no-internet message.
        Prefs.with(app).save("obvalin_app_manual_mode", closedServerUrl())
        typeAndSignIn(launcher, "ann@example.com", "ride1234")
        assertTrue(waitFor { dialogText().contains("Login request was unsuccessful") })
        assertTrue(screenText(launcher).contains("No internet connection"))
        assertFormUnlocked(launcher)
        Prefs.with(app).save("obvalin_app_manual_mode", server.url())
        tapDialog(BUTTON_POSITIVE)
        assertEquals(HomeActivity::class.java.name, waitForNext().component!!.className)
        // a token login that gets no answer goes on with the login data stored by the login above
        Prefs.with(app).save("obvalin_app_manual_mode", closedServerUrl())
        start()
        assertEquals("Ann Rider", fleetInfo(open(waitForNext())).name)
    }

    @Test
    fun signUpLinkRegistersANewAgentWhoCanThenSignIn() {
        Dependencies.setSignupEnable(app, true)
        val launcher = launch()
        launcher.findViewById<View>(R.id.tvSignUp).performClick()
        val signUp = open<SignUpActivity>(waitForNext())
        signUp.findViewById<EditText>(R.id.etName).setText("Dan Driver")
        signUp.findViewById<EditText>(R.id.etEmail).setText("dan@example.com")
        signUp.findViewById<EditText>(R.id.etPhone).setText("07700 900789")
        signUp.findViewById<EditText>(R.id.etPassword).setText("drive123")
        signUp.findViewById<View>(R.id.btnSignUp).performClick()
        assertTrue(waitFor { dialogText().contains("Account created") })
        tapDialog(BUTTON_POSITIVE)
        assertTrue(signUp.isFinishing)
        typeAndSignIn(launcher, "dan@example.com", "drive123")
        assertEquals("Dan Driver", fleetInfo(open(waitForNext())).name)
    }

    /** Starts the launcher as the device does, then gives it a position fix unless [fix] is false. */
    private fun start(fix: Boolean = true): LauncherActivity =
        Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { if (fix) locations.simulateLocation(position()) }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The safe call and == true give false when the button is not in the current layout.
     */
    private fun signInShown(launcher: Activity) = launcher.findViewById<View>(R.id.btnSignIn)?.isShown == true

    private fun assertFormUnlocked(launcher: Activity) {
        val signIn = launcher.findViewById<TextView>(R.id.btnSignIn)
        assertTrue(signIn.isClickable)
        assertEquals("Sign in", signIn.text.toString())
    }

    private fun tapDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // idle runs every task due at the current clock time, letting the dialog's click handling
        // finish.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitForNext(): Intent {
        var next: Intent? = null
        // The polling lambda stores each nextStarted result, so the intent seen on the successful
        // poll is returned; a timeout makes check throw IllegalStateException with the message
        // below.
        check(waitFor { nextStarted().also { next = it } != null }) { "no screen started" }
        return next!!
    }

    /** Signs in on a launcher that has had no position fix yet: the login waits for one. */
    private fun signInWaitingForFix(): LauncherActivity {
        val launcher = start(fix = false)
        // This wait is not asserted; the assertion on the waiting message below is what fails if
        // sign-in never shows.
        waitFor { signInShown(launcher) }
        typeAndSignIn(launcher, "ann@example.com", "ride1234")
        assertTrue(waitFor { screenText(launcher).contains("Waiting for your location") })
        return launcher
    }

    /**
     * Port 0 asks for any free port; use closes the socket when the block ends, so the URL points
     * at a port nothing listens on.
     */
    private fun closedServerUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
}
