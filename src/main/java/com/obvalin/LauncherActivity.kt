/*
 * Runs the app's launch flow: it shows a splash screen, then either logs in silently with a stored
 * access token or moves to the sign-in screen for email and password login, with a forgot-password
 * screen reachable from there. Every login attempt first goes through evaluateLoginStatus, which
 * checks connectivity, Play services, the push device token, GPS and a known location, and the
 * resulting status message is shown in a persistent snackbar. Later events (a location fix, a
 * token arriving, a permission grant, a settings result, a retry tap) call performLoginAction to
 * repeat the attempt in the current loginMode. Successful responses are stored and passed to
 * LoginDataParser, sometimes after the translations are refreshed. Which fragment is visible is
 * tracked by currentScreen and three "added" flags, which are saved and restored with the instance
 * state so no fragment is added twice.
 */
package com.obvalin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.snackbar.Snackbar
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.LaunchScreen
import com.obvalin.appdata.Constants.LoginMode
import com.obvalin.appdata.Constants.LoginStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationAccess
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.LoginData
import com.obvalin.model.Translation
import com.obvalin.model.userdata.RuleDefinationLocal
import com.obvalin.model.userdata.RuleDefinition
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * This activity does all the work of loading, parsing and creates fragment.
 **
 * @see [SplashFragment]
 * @see [LoginFragment]
 *
 * @see [ForgotPasswordFragment]
 *
 * @see [Constants.LaunchScreen]
 * @see [Constants.LoginMode]
 * @see [Constants.LoginStatus]
 */
class LauncherActivity : BaseActivity(), View.OnClickListener, LocationFetcher.OnLocationChangedListener, FCMTokenInterface {
    /**
     * View ids kept as fields so onClick can match the clicked view against them.
     */
    private val iBack = R.id.llBack
    private val iRefresh = R.id.btnRefresh
    /**
     * Which launch fragment is currently shown. It stays null until a show method runs, and
     * displayStatus, showRetryDialog, onLoginFailed and onActivityResult all branch on it.
     */
    private var currentScreen: LaunchScreen? = null

    private lateinit var llBack: LinearLayout
    private lateinit var btnRefresh: Button
    private lateinit var imgNoInternet: ImageView
    private var manager: FragmentManager? = null
    private var locationFetcher: LocationFetcher? = null

    /**
     * Read from Dependencies in resolveAction and reused by performLoginAction, so every retry in
     * ACCESS_TOKEN mode resends the same token.
     */
    private var accessToken: String? = null
    /**
     * The credentials are kept so a retry in CREDENTIALS mode can resend them; after a successful
     * login the lowercased email is saved through appManager.
     */
    internal var email: String? = null
    private var password: String? = null

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint, because the current time minus 0 is far above 2000 ms.
     */
    private var lastTimeStamp: Long = 0

    /**
     * Set once resolveAction has run, so later onResume calls do not restart the launch flow; it
     * is saved and restored, so a recreated activity does not run it again either.
     */
    private var isActionResolved = false

    /**
     * This variable resolves if [SplashFragment] has been added to a container
     */
    private var isSplashScreenAdded: Boolean = false
    /**
     * This variable resolves if [LoginFragment] has been added to a container
     */
    private var isSignInScreenAdded: Boolean = false
    /**
     * This variable resolves if [ForgotPasswordFragment] has been added to a container
     */
    private var isForgotPasswordScreenAdded: Boolean = false

    /**
     * The login path that performLoginAction repeats. initID sets it to NONE, so retries do
     * nothing until resolveAction or the sign-in form starts a path.
     */
    internal var loginMode: LoginMode? = null
    /**
     * Result of the last evaluation or server response. IN_PROGRESS is set when a request is about
     * to be sent, and evaluateLoginStatus keeps returning it so a retry during a pending request
     * cannot pass its checks.
     */
    internal var loginStatus: LoginStatus? = null
    /**
     * Created lazily by displayStatus; every use first checks isInitialized, since no snackbar
     * exists before the first status message.
     */
    internal lateinit var snackbar: Snackbar


    /**
     * Stops the Android 10+ location explanation dialog from being stacked on every check; only
     * loginViaEmailPassword clears it, so the dialog can show again for a new credential attempt.
     */
    private var isLocationDialogVisible: Boolean = false

    private val TAG = LauncherActivity::class.java.simpleName

    /**
     * Finishes at once when the activity is not the root of its task, so a launcher started on top
     * of a running task closes and leaves that task as it is.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_launcher)
        // The cached fragments may still belong to a launcher that is closing (e.g. after logout);
        // this one starts with its own (a restore sets them again from its fragment manager).
        LoginFragment.setInstance(null)
        SplashFragment.setInstance(null)
        ForgotPasswordFragment.setInstance(null)
        // The intent extras are handed to Dependencies before any other setup.
        Dependencies.setHippoBundle(intent.extras)
        // initID must run before setStrings, because btnRefresh is a lateinit field that initID
        // assigns.
        initID()
        setStrings()
        installProvider()
        setTokenCallBack()
    }

    /**
     * Asks Play services to install or update the security provider in the background. Both
     * callbacks are empty, so the launch goes on whatever the outcome, and a thrown exception is
     * only printed.
     */
    private fun installProvider() {
        try {
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {

                }

                override fun onProviderInstallFailed(errorCode: Int, intent: Intent) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setStrings() {
        btnRefresh.text = Restring.getString(this, R.string.retry_text)
    }

    /**
     * Binds the views and click listeners, prepares LocationUtils and the fragment manager, and
     * sets loginMode to NONE so nothing retries before a login path is chosen.
     */
    private fun initID() {
        LocationUtils.init(this)
        manager = supportFragmentManager
        loginMode = LoginMode.NONE
        llBack = findViewById(iBack)
        llBack.setOnClickListener(this)
        btnRefresh = findViewById(iRefresh)
        imgNoInternet = findViewById(R.id.imgNoInternet)
        btnRefresh.setOnClickListener(this)
    }


    /**
     * Registers this activity for device-token callbacks only when checkPlayServices succeeds;
     * that check may also show its own error dialog or snackbar. Pending notifications are cleared
     * in both cases.
     */
    private fun setTokenCallBack() {
        Log.e(TAG, "init")
        Log.e(TAG, "currentTimeMillis=" + System.currentTimeMillis())
        if (checkPlayServices()) {
            MyFirebaseInstanceId.setCallback(this, this@LauncherActivity)
        }
        MyFirebaseMessagingService.clearNotification(this)
    }

    /**
     * Only the back bar and the retry button use this listener. Back taps are debounced through
     * forgotPasswordClickable; retry hides the button and the no-internet icon before retrying,
     * and onLoginFailed shows them again if the attempt fails once more.
     */
    override fun onClick(v: View?) {
        Log.e(TAG, "onClick")
        when (v!!.id) {
            iBack -> {
                if (!forgotPasswordClickable) {
                    return
                }
                delayClickable()
                performBackAction()
            }
            iRefresh -> {
                btnRefresh.visibility = View.INVISIBLE
                imgNoInternet.visibility = View.INVISIBLE
                performLoginAction()
            }
        }
    }

    /**
     * False for 500 ms after a back tap so a quick second tap on the back bar is ignored; it is
     * public, so other classes can read or set it as well.
     */
    var forgotPasswordClickable = true
    /**
     * Clears the flag now and posts its reset on the current thread's looper. A tap at t = 0
     * blocks further taps until about t = 500 ms.
     */
    fun delayClickable() {
        Handler().postDelayed({ forgotPasswordClickable = true }, 500)
        forgotPasswordClickable = false
    }

    /**
     * The back bar is visible only while the forgot-password screen is up, because
     * showForgotPasswordScreen shows it and showSignInScreen hides it. In that case back returns
     * to sign-in with the backward animation, which removes the forgot-password fragment. On any
     * other screen it is a double-tap exit.
     */
    private fun performBackAction() {
        Log.e(TAG, "performBackAction")
        if (llBack.visibility == View.VISIBLE) {
            showSignInScreen(ForgotPasswordFragment.getInstance(null), false)
        } else {
            getAppManager().logFirebaseEvent("sign_in_view_android_back")
            val thisTimeStamp = System.currentTimeMillis()
            // Presses at 10,000 ms and then 11,500 ms are 1,500 ms apart, which is not above
            // 2,000, so the second press exits; a second press at 12,500 ms would only show the
            // hint again and restart the window.
            if (thisTimeStamp - lastTimeStamp > 2000) {
                Utils.snackBar(this, Restring.getString(this, R.string.tap_again_to_exit_text), findViewById(R.id.rlParent), 2)

                lastTimeStamp = thisTimeStamp
            } else {
                Transition.exit(this)
            }
        }
    }

    /**
     * Saves the screen flags and the login mode and status so onRestoreInstanceState can rebuild
     * the same screen and retry the same login path.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean(IS_ACTION_RESOLVED, isActionResolved)
        savedInstanceState.putSerializable(CURRENT_SCREEN, currentScreen)
        savedInstanceState.putBoolean(IS_SPLASH_SCREEN_ADDED, isSplashScreenAdded)
        savedInstanceState.putBoolean(IS_SIGN_IN_SCREEN_ADDED, isSignInScreenAdded)
        savedInstanceState.putBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, isForgotPasswordScreenAdded)
        savedInstanceState.putSerializable(LOGIN_MODE, loginMode)
        savedInstanceState.putSerializable(LOGIN_STATUS, loginStatus)
        Log.e(TAG, loginStatus.toString() + ", " + loginMode)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Restores the flags, points the cached fragment instances back at the fragments the fragment
     * manager recreated (onCreate cleared them), shows the saved screen again, and then retries
     * the login.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.e(TAG, "onRestoreInstanceState")
        isActionResolved = savedInstanceState.getBoolean(IS_ACTION_RESOLVED, false)
        // getSerializable gives null when the key is missing, which the null checks and the else
        // branch below accept.
        currentScreen = savedInstanceState.getSerializable(CURRENT_SCREEN) as LaunchScreen?
        isSplashScreenAdded = savedInstanceState.getBoolean(IS_SPLASH_SCREEN_ADDED, false)
        isSignInScreenAdded = savedInstanceState.getBoolean(IS_SIGN_IN_SCREEN_ADDED, false)
        isForgotPasswordScreenAdded = savedInstanceState.getBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, false)
        loginMode = savedInstanceState.getSerializable(LOGIN_MODE) as LoginMode?
        loginStatus = savedInstanceState.getSerializable(LOGIN_STATUS) as LoginStatus?
        displayStatus()
        Log.e(TAG, loginStatus.toString() + ", " + loginMode + ", " + currentScreen)
        Log.e(TAG, "onRestoreInstanceState: SPLASH(" + isSplashScreenAdded + "), LOGIN(" + isSignInScreenAdded + "), FORGOT(" + isForgotPasswordScreenAdded + ")")
        // This must run before the show methods below, so they hide and show the restored
        // fragments instead of other instances.
        try {
            val fragments = supportFragmentManager.fragments
            for (i in fragments.indices) {
                if (fragments[i] is LoginFragment) {
                    LoginFragment.setInstance(fragments[i] as LoginFragment)
                }
                if (fragments[i] is SplashFragment) {
                    SplashFragment.setInstance(fragments[i] as SplashFragment)
                }
                if (fragments[i] is ForgotPasswordFragment) {
                    ForgotPasswordFragment.setInstance(fragments[i] as ForgotPasswordFragment)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (currentScreen != null) {
            when (currentScreen) {
                LaunchScreen.SPLASH -> showSplashScreen()
                // The splash fragment is passed so it stays hidden; because isSignInScreenAdded
                // was restored as true, the login fragment is shown without being added a second
                // time.
                LaunchScreen.LOGIN -> showSignInScreen(SplashFragment.getInstance(), true)
                LaunchScreen.FORGOT_PASSWORD -> showForgotPasswordScreen(ForgotPasswordFragment.getInstance(null))
                else -> {}
            }
        }
        // Runs the restore transactions at once, so the fragments are in place before
        // performLoginAction can switch screens again.
        manager!!.executePendingTransactions()
        performLoginAction()
    }

    override fun onResume() {
        try {
            super.onResume()
            Log.d("ss","------onResume"+isPermissionDialogShowing)
            if (!isPermissionDialogShowing) {
                checkIMEIPermissions()
                startLocationFetcher()
            }
            startLocationFetcher()
            checkIMEIPermissions()
            // Only the first resume starts the launch flow; isActionResolved stays true
            // afterwards, including across a restore.
            if (!isActionResolved) {
                resolveAction()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Nothing starts until the location permissions pass. The fetcher is created on first use;
     * later calls reconnect it, because onPause and onLocationChanged destroy it.
     */
    private fun startLocationFetcher() {
        if (!checkLocationPermissions()) return

        if (locationFetcher == null) {
            locationFetcher = LocationFetcher(this, 1000, 2, this)
        } else {
            locationFetcher!!.connect()
        }
    }

    /**
     * On Android 10 and above, without coarse location it shows an explanation dialog once
     * (guarded by isLocationDialogVisible) and returns false; its button then makes the permission
     * request with request code 1. Otherwise it returns whatever askUserToGrantPermission reports
     * for request code 1.
     */
    private fun checkLocationPermissions(): Boolean {
        val PermissionsRequired = arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION
            , android.Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !appManager.isPermissionGranted(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (isLocationDialogVisible) {
                return false
            }
            isLocationDialogVisible = true
            AlertDialog.Builder(this)
                .setTitle(R.string.location_permission_necessary)
                .setMessage(getString(R.string.app_name) + " " + getString(R.string.background_location_permission))
                .setPositiveButton(Restring.getString(this, R.string.allow))
                { _, _ -> appManager.askUserToGrantPermission(this, PermissionsRequired, Restring.getString(this, R.string.please_grant_permission_location_text), 1) }
                .setCancelable(false).show()
            return false
        } else
            return appManager.askUserToGrantPermission(this, PermissionsRequired, Restring.getString(this, R.string.please_grant_permission_location_text), 1)
    }

    /**
     * Asks for phone-state access with request code 6 and returns what askUserToGrantPermission
     * reports; both login paths stop when it returns false.
     */
    private fun checkIMEIPermissions(): Boolean {
        val PermissionsRequired = arrayOf(
            android.Manifest.permission.READ_PHONE_STATE
        )
        return appManager.askUserToGrantPermission(this, PermissionsRequired, Restring.getString(this, R.string.please_grant_permission_phone_text), 6)
    }

    /**
     * True while the "Permissions Required" settings dialog is open; both of its buttons set it
     * back to false, and onResume reads it.
     */
    private var isPermissionDialogShowing = false

    /**
     * Android delivers empty arrays when a permission request is cancelled, so nothing is done
     * then. Empty grant results count as allowed; otherwise one denied permission makes allowed
     * false. Only a grant for request code 1 starts the location fetcher.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult: $requestCode")
        if (permissions.isEmpty()) return
        var allowed = true

        if (grantResults.isNotEmpty()) {
            allowed = !grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        }

        if (allowed) {
            //user granted all permissions we can perform our task.
            if(requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startLocationFetcher()
            }
        } else {
            // If any permission is set to never ask again, point the user to the app settings

            var performRemainingTask = true
            // A denied permission whose rationale is not to be shown and which is still not
            // granted is treated as "never ask again", which leads to the settings dialog.
            for (perm in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    Log.e("denied", perm)
                } else {
                    if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", perm)
                    } else {
                        Log.e("set to never ask again", perm)
                        performRemainingTask = false
                    }
                }
            }

            if (!performRemainingTask) {
                // The guard keeps a second settings dialog from opening while one is already up.
                if(!isPermissionDialogShowing) {
                    AlertDialog.Builder(this).setTitle("Permissions Required")
                            .setMessage("You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.")
                            .setPositiveButton("Settings") { dialog, which ->
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", packageName, null))
                                // Opens this app's system details page in a new task, where the
                                // user can change its permissions.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                isPermissionDialogShowing = false
                            }.setNegativeButton("Cancel") { dialog, which ->
                                isPermissionDialogShowing = false

                            }.setCancelable(false).create().show()

                    isPermissionDialogShowing = true
                }
            }
        }
    }

    /**
     * Stops location updates while the activity is in the background; startLocationFetcher
     * reconnects them on the next resume.
     */
    override fun onPause() {
        super.onPause()
        locationFetcher?.destroy()
    }

    /**
     * Picks the first screen and login path. Without a stored access token the sign-in screen
     * comes either at once (manual_logout extra, or an error reading the extras) or after one
     * second of splash. With a token the silent access-token login starts.
     */
    private fun resolveAction() {
        isActionResolved = true
        Log.e(TAG, "resolveAction")

        accessToken = Dependencies.getAccessToken(this)
        if (Utils.isEmpty(accessToken)) {
            val extras = intent.extras
            if (extras != null) {
                try {
                    val manualLogout = extras.getBoolean("manual_logout", false)
                    if(manualLogout){
                        showSignInScreen(SplashFragment.getInstance(), true)
                    }else{
                        showSplashScreen()
                        Handler().postDelayed({ showSignInScreen(SplashFragment.getInstance(), true) }, 1000)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showSignInScreen(SplashFragment.getInstance(), true)
                }

            } else {
                showSplashScreen()
                Handler().postDelayed({ showSignInScreen(SplashFragment.getInstance(), true) }, 1000)
            }
        } else
            loginViaAccessToken(accessToken)
        return
    }

    /**
     * This initiates all login operations via Access Token
     */
    private fun loginViaAccessToken(accessToken: String?) {
        Log.e(TAG, "loginViaAccessToken")
        showSplashScreen()

        loginMode = LoginMode.ACCESS_TOKEN
        loginStatus = evaluateLoginStatus(false)
        displayStatus()
        if (!checkLocationPermissions()) {
            // Missing permissions end the attempt here; in this mode onLoginFailed shows the retry
            // button.
            onLoginFailed()
            return
        }
        if (!checkIMEIPermissions()) {
            onLoginFailed()
            return
        }
        if(isVersionInvalid()) return
        if (appManager.isCachingEnable(this@LauncherActivity)) {
            if (!NetworkUtils.isDeviceOnline(this@LauncherActivity)) {
                LoginDataParser(this@LauncherActivity).parseLoginData2(Dependencies.getLoginData(this@LauncherActivity))
                return
            }
        }
        // For example NO_DEVICE_TOKEN or WAITING_FOR_LOCATIONS: onTokenReceived or
        // onLocationChanged call performLoginAction once the missing piece arrives.
        if (loginStatus != LoginStatus.SUCCESS) {
            return
        } else {

            // The coordinates come from the last saved location, which evaluateLoginStatus has
            // just required to be non-zero.
            val params = CommonParams.Builder()
                    .add("device_type", Integer.toString(Dependencies.getDeviceType(this@LauncherActivity)))
                    .add("access_token", accessToken)
                    .add("device_token", Dependencies.getDeviceToken(this@LauncherActivity))
                    .add("latitude", LocationUtils.getLastLatLng(this@LauncherActivity).latitude)
                    .add("longitude", LocationUtils.getLastLatLng(this@LauncherActivity).longitude)
                    .add("app_version", Dependencies.getAppVersionCode(this))
                    .add("device_os", Dependencies.getDeviceOSVersion())
                    .add("imei_number", Dependencies.getDeviceId(this))
                    .add("store_version", Dependencies.getAppVersionName(this@LauncherActivity))
                    .add("bat_lvl", Utils.getBatteryLevel(this@LauncherActivity))
                    .add("version", "v2")
                    .add("apk_validation", 1)

            // The request is sent only from this callback, using the builder it hands back, so
            // nothing goes out until the callback fires.
            Dependencies.getAdvertisingIDWithParam(this@LauncherActivity, params, object : AdvertisingIDListener{
                override fun onSuccess(builder: CommonParams.Builder) {
                    val params = builder.build()
                    // Creating the resolver sets loginStatus to IN_PROGRESS, so that is done right
                    // before the request is queued.
                    RestClient.getApiInterface(this@LauncherActivity).fleetAccessTokenLogin(params.map).enqueue(getResponseResolver(true))
                }
            })
        }
    }

    /**
     * Request code 503 simply retries the login. For the location-settings request, success
     * restarts the fetcher and retries; a refusal shows the accuracy dialog again while on the
     * splash screen, and otherwise counts as a failed login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            503 -> performLoginAction()
            LocationAccess.REQUEST_LOCATION_SETTINGS
            ->
                if (resultCode == Activity.RESULT_OK) {
                    startLocationFetcher()
                    performLoginAction()
                } else {
                    if (currentScreen == LaunchScreen.SPLASH) {
                        LocationAccess.showImproveAccuracyDialog(this)
                    } else {
                        onLoginFailed()
                    }
                }

        }
    }

    /**
     * Shows the message of the current loginStatus in an indefinite snackbar, or dismisses the
     * snackbar when there is nothing to show. On the splash screen nothing changes at all while a
     * festival theme is active.
     */
    internal fun displayStatus() {

        if (currentScreen == LaunchScreen.SPLASH && Constants.FestivalTheme.getTheme() != Constants.FestivalTheme.NONE) {
            return
        }

        val message = loginStatus?.getMessage(this) ?:""
        // && binds tighter than ||: any non-empty message is shown except on the sign-in screen,
        // where IN_PROGRESS and SUCCESS messages are hidden. NO_INTERNET on the sign-in screen is
        // shown; IN_PROGRESS on the splash screen is shown.
        if (!message.equals("", ignoreCase = true) && (currentScreen != LaunchScreen.LOGIN || loginStatus != LoginStatus.IN_PROGRESS && loginStatus != LoginStatus.SUCCESS)) {
            // A snackbar that is already visible gets the new text instead of a second one being
            // stacked on it.
            if (::snackbar.isInitialized && snackbar.isShown) {
                snackbar.setText(message)
                return
            }
            try {
                val rootView = window.decorView.findViewById<View>(android.R.id.content)
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE)
                val snackBarView = snackbar.view
                val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)

                textView.maxLines = 3
                textView.gravity = Gravity.CENTER_HORIZONTAL
                // textAlignment exists only from API 17, so older devices rely on the gravity set
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                }
                textView.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30))
                snackbar.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            if (::snackbar.isInitialized && snackbar.isShown) {
                snackbar.dismiss()
            }
        }
    }

    /**
     * Builds the callback shared by both login requests and marks the login IN_PROGRESS. On
     * success it stores the credentials and the login data, then sets up the translations and the
     * action rules; failures map the status code to a status and a recovery step.
     */
    private fun getResponseResolver(isLoginViaAccessToken: Boolean): ResponseResolver<CommonResponse> {
        Log.e(TAG, "getResponseResolver")
        loginStatus = LoginStatus.IN_PROGRESS
        displayStatus()

        return object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                if (loginMode == LoginMode.CREDENTIALS) {
                    appManager.saveCredentials(this@LauncherActivity, email!!.toLowerCase())
                }
                val result: LoginData = commonResponse.toResponseModel(LoginData::class.java)
                Dependencies.saveLoginData(this@LauncherActivity, result)

                // setTranslation decides whether the translations are fetched again before the
                // login data reaches LoginDataParser.
                val lang = Dependencies.getStringLocale(this@LauncherActivity)
                setTranslation(isLoginViaAccessToken, lang, result)

                val fleetInfoList = result.fleetInfo
                // Only the first fleet entry is used for the action rules.
                val fleetInfo = fleetInfoList[0]
                val ruleDefinitions = fleetInfo.fleet_actions

                // Rules are keyed by actionType, so when two rules share a type the later one in
                // the list wins.
                val rulesByActionType = HashMap<Int, RuleDefinition>()
                val ruleDefinitionLocal = RuleDefinationLocal()

                if (ruleDefinitions != null) {
                    val rulesToStore = ruleDefinitions.size
                    for (i in 0 until rulesToStore) {
                        val ruleDefination = ruleDefinitions[i]
                        val actionType = ruleDefination.actionType
                        rulesByActionType[actionType] = ruleDefination
                    }
                    ruleDefinitionLocal.setMapActionType(rulesByActionType)
                }

                if (ruleDefinitionLocal.mapActionType != null && ruleDefinitionLocal.mapActionType.size > 0) {
                    Dependencies.saveActionType(this@LauncherActivity, ruleDefinitionLocal)
                } else {
                    Dependencies.saveActionType(this@LauncherActivity, ruleDefinitionLocal)
                }
            }

            // The status starts as FAILED and is refined for known codes. Network errors fall back
            // to cached login data when caching is on and data exists; otherwise they show the
            // retry dialog and the status. An expired billing plan without stored data just fails;
            // with stored data it offers retry or logout.
            override fun failure(error: APIError<*>) {
                loginStatus = LoginStatus.FAILED
                val code = Codes.StatusCode.get(error.statusCode)
                if (code != null) {
                    when (code) {
                        Codes.StatusCode.NETWORK_ERROR -> {
                            loginStatus = LoginStatus.NO_INTERNET

                            if (appManager.isCachingEnable(this@LauncherActivity)) {
                                val loginData = Dependencies.getLoginData(this@LauncherActivity)
                                if (loginData != null) {
                                    LoginDataParser(this@LauncherActivity).parseLoginData2(loginData)
                                } else {
                                    showRetryDialog()
                                    displayStatus()
                                    onLoginFailed(error.statusCode)
                                }
                            } else {
                                showRetryDialog()
                                displayStatus()
                                onLoginFailed(error.statusCode)
                            }
                            return
                        }

                        Codes.StatusCode.BILLING_PLAN_EXPIRED -> {

                            if (Dependencies.getLoginData(this@LauncherActivity) == null) {
                                if (::snackbar.isInitialized && snackbar.isShown) {
                                    snackbar.dismiss()
                                }
                                onLoginFailed(error.statusCode)
                                return
                            }
                            // The retry button and icon are hidden because the dialog below offers
                            // retry itself.
                            btnRefresh.visibility = View.GONE
                            imgNoInternet.visibility = View.GONE

                            OptionsDialog.Builder(this@LauncherActivity)
                                    .message(error.message)
                                    .positiveButton(Restring.getString(this@LauncherActivity, R.string.retry_text))
                                    .negativeButton(Restring.getString(this@LauncherActivity, R.string.logout))
                                    .listener(object : OptionsDialog.Listener {
                                        override fun performPositiveAction(purpose: Int, backpack: Bundle) {

                                            performLoginAction()
                                        }

                                        override fun performNegativeAction(purpose: Int, backpack: Bundle) {

                                            performLogoutAction(this@LauncherActivity)
                                        }
                                    })
                                    .build().show()
                            return
                        }
                        else -> {
                        }
                    }
                }

                // Any other code dismisses the status snackbar and goes to onLoginFailed, which
                // sends an invalid access token to the sign-in screen.
                if (::snackbar.isInitialized && snackbar.isShown) {
                    snackbar.dismiss()
                }
                onLoginFailed(error.statusCode)
            }
        }
    }

    /**
     * Sends a logout request with the stored access token and, once the server accepts it,
     * invalidates the local session through appManager.
     */
    internal fun performLogoutAction(activity: Activity) {


        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(response: CommonResponse) {
                        appManager.invalidateSession(activity, false)
                    }

                    override fun failure(error: APIError<*>) {

                    }
                })
    }

    /**
     * Nothing is shown on the splash screen, where onLoginFailed shows the retry button instead;
     * Cancel only closes the dialog.
     */
    internal fun showRetryDialog() {
        if (currentScreen == LaunchScreen.SPLASH) return
        OptionsDialog.Builder(this)
                .message(R.string.error_login_request_unsuccessful_text)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLoginAction()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    }
                })
                .build()
                .show()
    }

    /**
     * Forwards status code 0, which goes through the same Codes.StatusCode lookup as a server
     * code.
     */
    private fun onLoginFailed() {
        onLoginFailed(0)
    }

    /**
     * In CREDENTIALS mode the login fragment's form is switched back after the true passed before
     * the request. In other modes an invalid access token hides the retry controls and moves to
     * sign-in unless it is already shown; any other code shows the retry button, plus the
     * no-internet icon only for NO_INTERNET.
     */
    fun onLoginFailed(code: Int) {
        Log.e(TAG, "onLoginFailed")
        if (loginMode == LoginMode.CREDENTIALS) {
            LoginFragment.getInstance()?.manageVisibilityAccess(false)
        } else {
            if (Codes.StatusCode.get(code) == Codes.StatusCode.INVALID_ACCESS_TOKEN) {
                btnRefresh.visibility = View.GONE
                imgNoInternet.visibility = View.GONE
                if (currentScreen != LaunchScreen.LOGIN) {
                    showSignInScreen(SplashFragment.getInstance(), true)
                }
            } else {
                btnRefresh.visibility = View.VISIBLE
                if (loginStatus == LoginStatus.NO_INTERNET) imgNoInternet.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This initiates all login operations via email-password
     */
    fun loginViaEmailPassword(email: String?, password: String?) {
        Log.e(TAG, "fleetLoginViaEmailPassword")
        isLocationDialogVisible = false
        loginMode = LoginMode.CREDENTIALS
        this.email = email
        this.password = password
        loginStatus = evaluateLoginStatus(true)
        // The non-null assertion holds, because loginStatus was assigned on the line above.
        Log.i("loginStatus", "==" + loginStatus!!.getMessage(this))
        displayStatus()
        if (!checkLocationPermissions()) {
            onLoginFailed()
            return
        }
        if (!checkIMEIPermissions()) {
            onLoginFailed()
            return
        }
        if (loginStatus != LoginStatus.SUCCESS) {
            return
        }
        fleetLoginViaEmailPassword(email, password)
    }

    private fun fleetLoginViaEmailPassword(email: String?, password: String?) {
        if (loginStatus === LoginStatus.IN_PROGRESS) return
        if(isVersionInvalid()) return
        // Switches the login form for the request in progress; onLoginFailed passes false after a
        // failure.
        LoginFragment.getInstance()?.manageVisibilityAccess(true)

        val params = CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_type", Dependencies.getDeviceType(this).toString())
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.getLastLatLng(this@LauncherActivity).latitude)
                .add("longitude", LocationUtils.getLastLatLng(this@LauncherActivity).longitude)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this@LauncherActivity))
                .add("bat_lvl", Utils.getBatteryLevel(this@LauncherActivity))
                .add("version", "v2")
                .add("apk_validation", 1)

        Dependencies.getAdvertisingIDWithParam(this@LauncherActivity, params, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder) {
                val params = builder.build()
                RestClient.getApiInterface(this@LauncherActivity).fleetLogin(params.map).enqueue(getResponseResolver(false))
            }
        })

    }


    /**
     * Checks run in a fixed order and the first failing one decides the status, starting its own
     * recovery: the no-internet dialog, registering for the token again after 500 ms, or the
     * accuracy dialog.
     */
    private fun evaluateLoginStatus(isInternetRequired: Boolean): LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")
        if (loginStatus == LoginStatus.IN_PROGRESS) {
            return LoginStatus.IN_PROGRESS
        }
        if (isInternetRequired) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                OptionsDialog.Builder(this)
                        .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                        .positiveButton(R.string.retry_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(object : OptionsDialog.Listener {
                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                performLoginAction()
                            }

                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                onLoginFailed()
                            }
                        })
                        .build()
                        .show()
                return LoginStatus.NO_INTERNET
            }
        }
        if (!checkPlayServices()) {
            return LoginStatus.PLAY_SERVICES_UNAVAILABLE
        }
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            // The token callback is registered again after 500 ms; onTokenReceived retries the
            // login while the status is still NO_DEVICE_TOKEN.
            Handler().postDelayed({ MyFirebaseInstanceId.setCallback(this@LauncherActivity, this@LauncherActivity) }, 500)
            return LoginStatus.NO_DEVICE_TOKEN
        }

        if (!LocationUtils.isGPSEnabled(this)) {
            LocationAccess.showImproveAccuracyDialog(this)
            return LoginStatus.GPS_DISABLED
        }


        // Either coordinate exactly 0.0 counts as no location yet: latitude 12.3 with longitude
        // 0.0 gives WAITING_FOR_LOCATIONS, and only two non-zero values give SUCCESS.
        return if (LocationUtils.LATITUDE == 0.0 || LocationUtils.LONGITUDE == 0.0) {
            LoginStatus.WAITING_FOR_LOCATIONS
        } else LoginStatus.SUCCESS

    }

    /**
     * Forward moves add the login fragment only the first time, then show it with the forward
     * animation; backward moves use the reverse animation. The splash fragment passed in is
     * hidden, while a forgot-password fragment is removed and its flag cleared so it can be added
     * again later.
     */
    fun showSignInScreen(currentFragment: Fragment?, isForward: Boolean) {
        Log.e(TAG, "showSignInScreen($isSignInScreenAdded)")
        val transaction = manager!!.beginTransaction()
        if (isForward) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
            if (!isSignInScreenAdded) {
                isSignInScreenAdded = true
                transaction.add(FRAGMENT_CONTAINER, LoginFragment.getInstance()!!)
            }
        } else {
            transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out)
        }

        if (currentFragment != null) {
            if (currentFragment is SplashFragment) {
                transaction.hide(currentFragment)
            } else if (currentFragment is ForgotPasswordFragment) {
                isForgotPasswordScreenAdded = false
                transaction.remove(currentFragment)
            }
        } else {
            if (isSignInScreenAdded) {
                transaction.hide(LoginFragment.getInstance()!!)
            }
        }
        transaction.show(LoginFragment.getInstance()!!)
        // Committing with state loss allowed avoids the exception a normal commit throws after
        // onSaveInstanceState, since this also runs from delayed posts and network callbacks.
        transaction.commitAllowingStateLoss()

        currentScreen = LaunchScreen.LOGIN
        // Hiding the back bar tells performBackAction that back now means the double-tap exit.
        llBack.visibility = View.GONE
    }

    /**
     * Adds the splash fragment only on first use, then shows it and records SPLASH as the current
     * screen.
     */
    private fun showSplashScreen() {
        Log.e(TAG, "showSplashScreen")
        val transaction = manager!!.beginTransaction()

        if (!isSplashScreenAdded) {
            isSplashScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, SplashFragment.getInstance()!!)
        }
        transaction.show(SplashFragment.getInstance()!!)
        transaction.commitAllowingStateLoss()

        currentScreen = LaunchScreen.SPLASH
    }

    /**
     * Both the login and splash instances must exist here, since both are hidden unconditionally.
     * The forgot-password fragment is added once, the back bar is shown, and the status snackbar
     * is dismissed so it does not cover the form.
     */
    fun showForgotPasswordScreen(forgotPasswordFragment: ForgotPasswordFragment?) {
        Log.e(TAG, "showForgotPasswordScreen")
        val transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
        transaction.hide(LoginFragment.getInstance()!!)
        transaction.hide(SplashFragment.getInstance()!!)

        if (!isForgotPasswordScreenAdded) {
            isForgotPasswordScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, forgotPasswordFragment!!)
        }
        transaction.show(forgotPasswordFragment!!)
        transaction.commitAllowingStateLoss()

        currentScreen = LaunchScreen.FORGOT_PASSWORD
        llBack.visibility = View.VISIBLE
        if (::snackbar.isInitialized && snackbar.isShown) snackbar.dismiss()
    }

    /**
     * Ignores a 0,0 fix and otherwise saves the location. While the login waits for a location, a
     * mock fix opens a dialog pointing to the developer settings, and a real fix retries the
     * login. The fetcher is destroyed after each saved fix, until startLocationFetcher connects it
     * again.
     */
    override fun onLocationChanged(location: Location, type: Int) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this@LauncherActivity, location))

        if (location.latitude == 0.0 && location.longitude == 0.0) return
        LocationUtils.saveLocation(this@LauncherActivity, location)
        LocationUtils.saveGoodLocation(this@LauncherActivity, location)

        if (loginStatus === LoginStatus.WAITING_FOR_LOCATIONS) {
            if (LocationUtils.isMockLocation(this@LauncherActivity, location)) {
                val builder = StringBuilder()
                builder.append(Restring.getString(this@LauncherActivity, R.string.fake_locations_text))
                        .append(" ")
                        .append(Restring.getString(this@LauncherActivity, R.string.app_name))
                        .append(". ")
                // The settings path text differs from Android 6.0 onwards, so the matching string
                // is appended.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.append(Restring.getString(this@LauncherActivity, R.string.mock_locations_setting_path))
                } else {
                    builder.append(Restring.getString(this@LauncherActivity, R.string.mock_locations_setting_path_below_m))
                }

                askUserToDisableSettings(this, builder.toString())
            } else {
                performLoginAction()
            }
        }
        locationFetcher?.destroy()
    }

    /**
     * Shows a one-button dialog whose action opens the developer options screen.
     */
    private fun askUserToDisableSettings(activity: Activity, message: String) {
        com.obvalin.dialog.AlertDialog.Builder(activity)
                .message(message)
                .button(Restring.getString(this@LauncherActivity, R.string.go_to_settings_text))
                .listener(object : com.obvalin.dialog.AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        // Mock locations are switched off from the developer options
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    }
                })
                .build()
                .show()
    }

    /**
     * Repeats the login in the current mode; NONE and null do nothing, so events before a path is
     * chosen are ignored.
     */
    internal fun performLoginAction() {
        Log.e(TAG, "performLoginAction")
        if (loginMode == null) return
        when (loginMode) {

            LoginMode.ACCESS_TOKEN -> loginViaAccessToken(accessToken)

            LoginMode.CREDENTIALS -> loginViaEmailPassword(email, password)
            else -> {}
        }
    }

    /**
     * The system back key uses the same rules as the back bar; super is not called, so back never
     * closes the activity directly.
     */
    override fun onBackPressed() {
        performBackAction()
    }


    /**
     * Saves the new token and retries only when the last evaluation was waiting for it, on the UI
     * thread because the retry touches views and fragments.
     */
    override fun onTokenReceived(token: String?) {
        Log.e(TAG, "onDeviceTokenReceived")
        Dependencies.saveDeviceToken(this, token)
        Log.i("loginStatus", "===" + loginStatus)
        if (loginStatus === LoginStatus.NO_DEVICE_TOKEN) {
            runOnUiThread { performLoginAction() }
        }
    }

    /**
     * Registers the token callback again after a failure unless the activity is finishing.
     */
    override fun onFailure() {
        if (isFinishing) return
        runOnUiThread {
            MyFirebaseInstanceId.setCallback(this@LauncherActivity, this@LauncherActivity) }
    }

    /**
     * A user-resolvable Play services problem shows the library's error dialog; any other problem
     * shows an unsupported-device snackbar. Both cases return false.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 16061).show()
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), 0)
            }
            return false
        }
        return true
    }

    /**
     * A token login within one day of the last language update skips the fetch: updated 20 hours
     * ago, it parses at once. Credential logins always fetch. Login data is parsed whether the
     * fetch succeeds or fails; only success records a new update time.
     */
    internal fun setTranslation(isLoginViaAccessToken: Boolean, languageCode: String, result: LoginData) {
        if (System.currentTimeMillis() - Dependencies.getLastLanguageUpdateTime(this) <= TimeUnit.DAYS.toMillis(1) && isLoginViaAccessToken) {
            LoginDataParser(this@LauncherActivity).parseLoginData2(result)
        } else {
            val params = CommonParams.Builder()
                    .add("app_type", 0)
                    .add("offering", 1)
                    .add("lang", languageCode)
                    .build()

            RestClient.getApiInterface(this@LauncherActivity).getTranslations(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
                override fun success(commonResponse: CommonResponse) {
                    var translation: Translation = commonResponse.toResponseModel(Translation::class.java)
                    AppManager.getInstance().setLanguageStrings(this@LauncherActivity, translation, languageCode)
                    LoginDataParser(this@LauncherActivity).parseLoginData2(result)
                    Dependencies.setLastLanguageUpdateTime(this@LauncherActivity, System.currentTimeMillis())
                }

                override fun failure(error: APIError<*>) {
                    LoginDataParser(this@LauncherActivity).parseLoginData2(result)
                }
            })
        }
    }


    /**
     * A version code of 0 counts as invalid, and both login paths then stop without changing the
     * status.
     */
    private fun isVersionInvalid(): Boolean {
        val appVersion = Dependencies.getAppVersionCode(this)
        return appVersion == 0L
    }

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState, and the container all
     * launch fragments are added to.
     */
    companion object {

        private val CURRENT_SCREEN = "current_screen"
        private val IS_ACTION_RESOLVED = "is_action_resolved"

        private val IS_SPLASH_SCREEN_ADDED = "is_splash_screen_added"

        private val IS_SIGN_IN_SCREEN_ADDED = "is_sign_in_screen_added"

        private val IS_FORGOT_PASSWORD_SCREEN_ADDED = "is_forgot_password_screen_added"

        private val LOGIN_MODE = "login_mode"
        private val LOGIN_STATUS = "login_status"

        private val FRAGMENT_CONTAINER = R.id.flContainer
    }
}
