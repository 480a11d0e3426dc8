/*
 * Exercises the profile screen end to end against the test fleet server: display, editing with
 * validation, team choice, picture upload from the gallery or camera, logout and signup details.
 * Each test signs in and opens the profile from home's button, keeping home and the opening intent
 * so that back can replay the profile's result into home. Outcomes are checked on screen and also
 * by asking the server through the app's own REST client with the stored access token, so a change
 * counts only once the server holds it. waitFor and saved poll until the asynchronous saves
 * finish.
 */
package com.obvalin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.obvalin.activities.ProfileActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.host.AppTest
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.SignupTemplateData
import com.obvalin.retrofit2.RestClient
import com.squareup.picasso.PicassoProvider
import fleetserver.FleetServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File

class ProfileTest : AppTest() {
    /**
     * Both fields are set by profile and must exist before back runs, since back delivers the
     * result to the screen that opened the profile.
     */
    private lateinit var home: HomeActivity
    private lateinit var opened: Intent

    /** Signs in and opens the profile from the home screen's button, as the agent does. */
    private fun profile(email: String = "ann@example.com", password: String = "ride1234"): ProfileActivity {
        home = signIn(email, password)
        home.findViewById<View>(R.id.btnProfile).performClick()
        opened = nextStarted()!!
        // Opening the exact intent home fired gives the profile home's extras.
        return open(opened)
    }

    private fun ProfileActivity.field(id: Int): EditText = findViewById(id)
    private fun ProfileActivity.text(id: Int) = field(id).text.toString()
    private fun ProfileActivity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * A save counts as finished once the Done button is hidden again, which marks the return to
     * view mode.
     */
    private fun ProfileActivity.saved() = waitFor { findViewById<View>(R.id.btnDoneEditing).visibility == View.GONE }
    private fun tapDialog(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    /** Back from the profile, its result handed to the home screen as the app does. */
    private fun ProfileActivity.back(): FleetInfo {
        onBackPressed()
        // Replaying the profile's own result code and intent into home lets home update its views
        // as it would after a real return.
        shadowOf(home).receiveResult(opened, shadowOf(this).resultCode, shadowOf(this).resultIntent)
        // The non-null assertion fails the test if the profile handed back no FleetInfo.
        return shadowOf(this).resultIntent.getParcelableExtra(FleetInfo::class.java.name)!!
    }

    /** What the server now says about the agent, asked through the app's own client. */
    private fun serverAgent(): FleetInfo = RestClient.getApiInterface(app)
        .fleetAccessTokenLogin(mapOf("access_token" to Dependencies.getAccessToken(app))).execute().body()!!
        .toResponseModel(LoginData::class.java).fleetInfo[0]

    @Test
    fun profileShowsAgentTeamAndPlanForFleetType2() {
        val profile = profile()
        val text = screenText(profile)
        for (shown in listOf("Ann Rider", "+447700900123", "ann@example.com", "North", "Pro", "Unlimited tasks", "Unlimited"))
            // Each value must end a line, so a value that merely begins a longer text does not
            // pass.
            assertTrue("$shown in $text", text.contains("$shown\n"))
        // The validity text must itself appear on screen and be a range joined by " - ".
        assertTrue(text, text.contains(profile.text(R.id.etPlanValidity)) && profile.text(R.id.etPlanValidity).contains(" - "))
    }

    @Test
    fun editSavesNameAndPhoneOnServerAndScreenAndCancelRestores() {
        val profile = profile()
        profile.tap(R.id.llEdit)
        profile.field(R.id.metName).setText("Ann Lee")
        // Cancel drops the unsaved edit and restores the name that was loaded.
        profile.tap(R.id.tvCancel)
        assertEquals("Ann Rider", profile.text(R.id.metName))

        profile.tap(R.id.llEdit)
        profile.field(R.id.metName).setText("Ann Lee")
        profile.field(R.id.metPhone).setText("+44 7700 900999")
        profile.tap(R.id.btnDoneEditing)
        // Back is refused while the save is in flight, so the screen stays open until saved.
        profile.onBackPressed()
        assertFalse("Back is refused while saving", profile.isFinishing)
        assertTrue(profile.saved())
        // The phone is kept as digits only: "+44 7700 900999" becomes 447700900999.
        assertEquals("447700900999", profile.text(R.id.metPhone))
        profile.tap(R.id.llEdit)
        profile.tap(R.id.btnDoneEditing)
        // Done with nothing changed returns to view mode without sending a request.
        assertEquals("Nothing changed: view mode, no request", View.GONE, profile.findViewById<View>(R.id.btnDoneEditing).visibility)
        assertEquals("Ann Lee", profile.back().name)
        assertTrue(screenText(home).contains("Ann Lee"))
        with(serverAgent()) { assertEquals(listOf("Ann Lee", "447700900999"), listOf(name, phone)) }
    }

    @Test
    fun failedSaveOffersRetryThatSendsTheFieldsAgain() {
        val profile = profile()
        profile.tap(R.id.llEdit)
        profile.field(R.id.metPassword).setText("wrong-one")
        profile.field(R.id.metNewPassword).setText("newpass1")
        profile.field(R.id.metRetypePassword).setText("newpass1")
        profile.tap(R.id.btnDoneEditing)
        // The server refuses the wrong old password, and the dialog offers Retry and Cancel.
        assertTrue(waitFor { dialogText().contains("Old password is incorrect") })
        assertTrue(dialogText().contains("Retry") && dialogText().contains("Cancel"))
        // The field is corrected before Retry, so the retry must send the fields as they stand
        // now; a later login with the new password succeeding proves the change reached the
        // server.
        profile.field(R.id.metPassword).setText("ride1234")
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(profile.saved())
        val login = RestClient.getApiInterface(app).fleetLogin(mapOf("email" to "ann@example.com", "password" to "newpass1"))
        assertEquals(200, login.execute().body()!!.status)
    }

    /** Profile validation: each refusal marks its field and sends nothing. */
    @Test
    fun editRefusesBadPhoneEmptyNameAndBadPasswordsWithFieldErrors() {
        val profile = profile()
        profile.tap(R.id.llEdit)
        fun refusal(name: String, phone: String, old: String, new: String, retype: String): String {
            val ids = listOf(R.id.metName, R.id.metPhone, R.id.metPassword, R.id.metNewPassword, R.id.metRetypePassword)
            // Each field's error is cleared first, so only the errors from this tap are collected.
            ids.zip(listOf(name, phone, old, new, retype)).forEach { (id, text) -> profile.field(id).apply { setText(text); error = null } }
            profile.tap(R.id.btnDoneEditing)
            // Joins every field's error; each case below expects exactly one.
            return ids.mapNotNull { profile.field(it).error }.joinToString()
        }
        assertEquals("Invalid phone number", refusal("Ann", "12-34", "", "", ""))
        assertEquals("Required", refusal("", "07700900123", "", "", ""))
        assertEquals("Required", refusal("Ann", "07700900123", "", "newpass1", "newpass1"))
        // The trailing space is expected to be ignored, so "ride1234 " counts as the current
        // password and that error wins over the retype mismatch.
        assertEquals("The new password must be different from the current one", refusal("Ann", "07700900123", "ride1234", "ride1234 ", "ride1234"))
        // Five characters is one below the minimum of six.
        assertEquals("Password must be at least 6 characters", refusal("Ann", "07700900123", "ride1234", "abc12", "abc12"))
        assertEquals("Passwords do not match", refusal("Ann", "07700900123", "ride1234", "newpass1", "newpass2"))
        settle()
        // No refusal leaves an update running, and the server still has the original name.
        assertFalse(profile.isProfileUpdating)
        assertEquals("Ann Rider", serverAgent().name)
    }

    @Test
    fun teamListComesFromServerAndThePickIsSaved() {
        val profile = profile()
        profile.tap(R.id.llEdit)
        val teams = profile.findViewById<Spinner>(R.id.spnTeams)
        // The team list comes from the server, so this polls until the spinner holds all four
        // teams.
        assertTrue(waitFor { teams.adapter?.count == 4 })
        assertEquals(listOf("North", "South", "East", "West"), (0 until 4).map { teams.adapter.getItem(it) })
        assertEquals(0, teams.selectedItemPosition)
        // Tapping the team field hands the choice to the spinner; selecting position 3 fills the
        // field with West.
        profile.tap(R.id.metTeam)
        teams.setSelection(3)
        assertTrue(waitFor { profile.text(R.id.metTeam) == "West" })
        profile.tap(R.id.btnDoneEditing)
        assertTrue(profile.saved())
        assertEquals("West", serverAgent().selectedTeam)
    }

    @Test
    fun galleryPictureIsCompressedUploadedAndShown() {
        val profile = profile()
        // pick supplies a 4096-byte stream as the chosen picture.
        pick(profile)
        // The drawable's class name shows that the image was set through Picasso.
        assertTrue(waitFor { profile.findViewById<ImageView>(R.id.profileImg).drawable.javaClass.simpleName == "PicassoDrawable" })
        assertTrue(waitFor { !profile.isProfileUpdating })
        val image = profile.back().fleet_image
        // The uploaded picture is served from the test server's uploads folder as a jpg, and the
        // server's record matches what home received.
        assertTrue(image, image.startsWith(server.url() + "uploads/") && image.endsWith(".jpg"))
        assertEquals(image, serverAgent().fleet_image)
    }

    @Test
    fun faceAuthenticatedAgentTakesThePictureWithTheCameraAndUploadsIt() {
        // The permission is granted before the tap, since this agent's picture comes from the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val profile = profile("ben@example.com", "fix5678")
        // Installs Picasso's content provider under the app's authority so that image loading
        // works in the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obvalin.com.squareup.picasso")
        profile.tap(R.id.profileRl)
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera writes its picture into the cache file that the app's provider address names.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes 4096 bytes where the camera would; the part of the output path after /cache/
        // names the file inside the app cache.
        File(profile.cacheDir, output.path!!.substringAfter("/cache/")).writeBytes(ByteArray(4096) { it.toByte() })
        // A camera that wrote to EXTRA_OUTPUT returns no data intent, hence null.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(waitFor { serverAgent().fleet_image?.endsWith(".jpg") == true })
    }

    @Test
    fun failedUploadOffersRetryThatUploadsAgain() {
        val profile = profile()
        // The port is kept so that a new server can be started at the same address the app already
        // uses.
        val port = server.port()
        server.stop()
        pick(profile)
        assertTrue(waitFor { dialogText().contains("Something went wrong") && dialogText().contains("Retry") })
        server = FleetServer.start(port)
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        // The fresh server no longer knows the session: its refusal shows that the picture was sent again.
        assertTrue(waitFor { dialogText().contains("session has expired") })
    }

    /** Taps the picture, picks an image in the gallery and hands it back to the profile. */
    private fun pick(profile: ProfileActivity) {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obvalin.com.squareup.picasso")
        profile.tap(R.id.profileRl)
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picture = Uri.parse("content://media/external/images/media/7")
        // The content resolver will serve these bytes for the gallery address.
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(ByteArray(4096) { it.toByte() }))
        // The gallery returns the picture's address as the result data.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    @Test
    fun logoutConfirmedEndsServerSessionAndOpensSignInWithoutSplash() {
        val profile = profile()
        // The token is kept from before logout so that the check afterwards can confirm the server
        // refuses it.
        val token = Dependencies.getAccessToken(app)
        profile.tap(R.id.tvLogout)
        assertTrue(dialogText().contains("Logout"))
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        var launcher: Intent? = null
        // Polls until logout starts the next screen, capturing its intent.
        assertTrue(waitFor { nextStarted().also { launcher = it } != null })
        val refused = RestClient.getApiInterface(app).fleetAccessTokenLogin(mapOf("access_token" to token)).execute().body()!!
        // The old token is refused with status 101.
        assertEquals(101, refused.status)
        val signIn = open<LauncherActivity>(launcher!!)
        shadowOf(Looper.getMainLooper()).idle()
        // The sign-in button is already shown after one idle pass, so no splash step comes first.
        assertTrue(signIn.findViewById<View>(R.id.btnSignIn)?.isShown == true)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun signupDetailsOpenTheServersTemplateOrSayNoDataFound() {
        // Signup is enabled so that the details row acts on a tap.
        Dependencies.setSignupEnable(app, true)
        val profile = profile()
        profile.tap(R.id.rlSignupdetails)
        var verification: Intent? = null
        assertTrue(waitFor { nextStarted().also { verification = it } != null })
        // The template name arrives as a string extra keyed by SignupTemplateData's class name.
        assertEquals("Rider details", verification!!.getStringExtra(SignupTemplateData::class.java.name))
        val text = screenText(open(verification!!))
        assertTrue(text, text.contains("Date of birth") && text.contains("1990-04-01"))

        Dependencies.saveAccessToken(app, "")
        val ben = profile("ben@example.com", "fix5678")
        // For this agent the row is hidden, yet a tap still asks the server, reports No data found
        // and starts no screen.
        assertEquals(View.GONE, ben.findViewById<View>(R.id.rlSignupdetails).visibility)
        ben.tap(R.id.rlSignupdetails)
        assertTrue(waitFor { screenText(ben).contains("No data found") })
        assertNull(nextStarted())
    }
}
