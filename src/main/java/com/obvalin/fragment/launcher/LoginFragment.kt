/*
 * Builds the sign-in screen shown inside LauncherActivity and hands the typed email and password
 * to that activity's loginViaEmailPassword once both fields are non-empty. onAttach stores the
 * host, onCreateView inflates the layout, and init finds the views, wires listeners and fills the
 * labels from Restring. Outside release builds a server label opens a chooser of every
 * Config.AppMode; picking MANUAL opens a second dialog whose Done button writes URL, mode, device
 * type, sign-up flag and an optional access token through Prefs, Config and Dependencies.
 * manageVisibilityAccess(true) locks the sign-in controls while a login runs; this class never
 * passes false.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.activities.SignUpActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

/**
 * Acts as its own click, editor-action and OptionsDialog listener, and a companion keeps one
 * shared instance for getInstance.
 */
class LoginFragment : BaseFragmentX(), View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {
    /**
     * Set only in onAttach; the many activity!! calls below throw if the fragment is not attached.
     */
    private var activity: LauncherActivity? = null
    private lateinit var etEmail: MaterialEditText
    private lateinit var etPassword: MaterialEditText
    private lateinit var btnSignIn: Button
    private lateinit var tvServer: TextView
    private lateinit var tvSignUp: TextView
    private lateinit var tvForgotPassword: TextView
    private val TAG = LoginFragment::class.java.simpleName
    /**
     * View ids are kept as fields so the when in onClick can match view.id against them.
     */
    private val iSignIn = R.id.btnSignIn
    private val iServer = R.id.tvServerName
    private val iForgotPassword = R.id.tvForgotPassword
    private val iSignUp = R.id.tvSignUp
    /**
     * Starts false, so the first tap on the password field switches it to plain text.
     */
    private var isPasswordShowing = false
    /**
     * Kept so the chooser's item listener can dismiss its own dialog.
     */
    private var changeServerDialog: AlertDialog? = null
    public override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to any host other than
        // LauncherActivity.
        activity = context as LauncherActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        init(view)
        return view
    }

    private fun init(parentView: View) {
        etEmail = parentView.findViewById(R.id.etEmail)
        etPassword = parentView.findViewById(R.id.etPassword)
        btnSignIn = parentView.findViewById(iSignIn)
        tvServer = parentView.findViewById(iServer)
        tvSignUp = parentView.findViewById(iSignUp)
        tvForgotPassword = parentView.findViewById(iForgotPassword)

        etPassword.setOnEditorActionListener(this)
        Utils.bindFocusChangeListener(etEmail, etPassword)
        AppManager.getInstance().loadCredentials(activity, etEmail)
        val textViewAppVersion = parentView.findViewById<TextView>(R.id.tvAppVersionName)
        // The version label is shown only in release builds, while the server label below is shown
        // only outside them.
        textViewAppVersion.visibility = if (Config.isRelease()) View.VISIBLE else View.GONE
        tvServer.text = Config.getCurrentAppModeName(activity)
        tvServer.setOnClickListener(this)
        tvServer.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        // Sign-up link visibility follows the stored Dependencies flag; the manual dialog and
        // chooser update it again after changing that flag.
        tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword, tvSignUp)
        setPasswordListener()

        // Localized texts are set only while the fragment is added; any exception here is printed
        // and the rest of init still runs.
        try {
            if (isAdded) {
                // Both parts are appended to the sign-up view's existing text, the prompt greyed
                // and the action in the accent color.
                tvSignUp.append(getColoredString(Restring.getString(activity, R.string.new_user), ContextCompat.getColor(activity!!, R.color.black_30)))
                tvSignUp.append(getColoredString(" " + Restring.getString(activity, R.string.sign_up), ContextCompat.getColor(activity!!, R.color.accent)))
                textViewAppVersion.text = Restring.getString(activity, R.string.version_text) + " " + Dependencies.getAppVersionName(activity)
                (parentView.findViewById<View>(R.id.tvSignInText) as TextView).text = Restring.getString(activity, R.string.sign_in)
                if (Config.isWhiteLabel)
                    etEmail.setHint(Restring.getString(activity, R.string.username_text))
                else
                    etEmail.setHint(Restring.getString(activity, R.string.username))
                etPassword.setHint(Restring.getString(activity, R.string.password_hint))
                tvForgotPassword.text = Restring.getString(activity, R.string.forgot_password)
                btnSignIn.text = Restring.getString(activity, R.string.sign_in)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The access-token flag is reset to false each time the screen is built; only the manual
        // dialog's Done button sets it back to true before restarting the activity.
        Dependencies.saveAccessTokenEnabled(activity, false)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iSignIn -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in")
                attemptLogin()
            }
            iServer -> openChangeServerDialog()
            iForgotPassword -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password")
                gotoForgotPasswordScreen()
            }
            iSignUp -> Transition.startActivity(activity, SignUpActivity::class.java)
        }
    }

    /**
     * Opens an uncancelable dialog for editing scheme, host, port, device type, sign-up and access
     * token, prefilled from the current server URL; nothing is stored until Done is pressed.
     */
    private fun openManualServerDialog() {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_manual_server, null)
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(view)
        val etScheme: EditText = view.findViewById(R.id.etScheme)
        val etHost: EditText = view.findViewById(R.id.etHost)
        val etPort: EditText = view.findViewById(R.id.etPort)
        val etDeviceType: EditText = view.findViewById(R.id.etDeviceType)
        val etAccessToken: EditText = view.findViewById(R.id.etAccessToken)
        val tvAccessToken:TextView = view.findViewById(R.id.tvAccessToken)
        val cbSignup: CheckBox = view.findViewById(R.id.cbSignup)
        val btnDone: Button = view.findViewById(R.id.btnDone)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
        val tvManualUrl: TextView = view.findViewById(R.id.tvManualUrl)
        val tvUrlError: TextView = view.findViewById(R.id.tvUrlError)
        tvUrlError.visibility = View.GONE
        etDeviceType.setText(Dependencies.getDeviceType(activity).toString())
        cbSignup.isChecked = Dependencies.isSignupEnabled(activity)
        builder.setCancelable(false)
        // Long press on the URL toggles the access token fields
        tvManualUrl.setOnLongClickListener(object : View.OnLongClickListener {
            // Returning false leaves the long press unconsumed, so the view's normal handling
            // still runs after the toggle.
            override fun onLongClick(tvManualUrl: View?): Boolean {
                if(tvAccessToken.visibility == View.VISIBLE){
                    tvAccessToken.visibility = View.GONE
                    etAccessToken.visibility = View.GONE
                }
                else{
                    tvAccessToken.visibility = View.VISIBLE
                    etAccessToken.visibility = View.VISIBLE
                }
                return false
            }
        })
        if (!Utils.isEmpty(etScheme)) {
            tvManualUrl.text = etScheme.text
        }
        // Both branches need a URL containing "://", otherwise index 1 throws.
        val urlParts: Array<String>
        if (Config.getCurrentAppModeName(activity).equals(Config.AppMode.APP.name, ignoreCase = true)) {
            val modeUrl = Config.AppMode.APP.serverUrl
            urlParts = modeUrl.split("://").toTypedArray()[1].split("/").toTypedArray()
        } else {
            val serverUrl = Config.getServerUrl(activity)
            urlParts = serverUrl.split("://").toTypedArray()[1].split(":").toTypedArray()
        }
        etHost.setText(urlParts[0])
        if (urlParts.size > 1) {
            etPort.setText(if (urlParts[1].equals("/", ignoreCase = true)) "" else urlParts[1].split("/").toTypedArray()[0])
        }
        tvManualUrl.text = etScheme.text.toString() + "://" + etHost.text + ":" + etPort.text + "/"
        // Created before the buttons are wired because their listeners close over alertDialog.
        val alertDialog = builder.create()
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
            // The chooser already changed the label to MANUAL; Cancel puts back the stored mode's
            // name.
            tvServer.text = Config.getCurrentAppModeName(activity)
        }
        btnDone.setOnClickListener {
            // The URL, app mode and device type are saved in this order.
            val manualModeUrl = etScheme.text.toString() + "://" + etHost.text + ":" + etPort.text + "/"
            Prefs.with(activity).save("obvalin_app_manual_mode", manualModeUrl)
            Config.setAppMode(activity, Config.AppMode.MANUAL.name)
            // An empty or unreadable field falls back to 1492, the same value the chooser stores for
            // non-manual modes.
            Dependencies.saveDeviceType(activity, if (Utils.isEmpty(etDeviceType)) 1492 else Utils.get(etDeviceType).toIntOrNull() ?: 1492)
            Dependencies.setSignupEnable(activity, cbSignup.isChecked)
            // Refreshes the login screen's sign-up link from the flag just saved.
            tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
            // With a non-empty token it is stored, the flag is set, the whole task is finished and
            // a new LauncherActivity is started; with an empty token the dialog only closes.
            if (!Utils.isEmpty(etAccessToken.text.toString())) {
                Dependencies.saveAccessToken(activity, etAccessToken.text.toString())
                Dependencies.saveAccessTokenEnabled(activity, true)
                activity!!.finishAffinity()
                val intent = Intent(activity, LauncherActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity!!.startActivity(intent)
            }
            Log.e("app mode: ", manualModeUrl)
            alertDialog.dismiss()
        }
        // Each of the three URL fields hides the error text when an edit starts and rebuilds the
        // preview on every change.
        etScheme.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                tvUrlError.visibility = View.GONE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                tvManualUrl.text = etScheme.text.toString() + "://" + etHost.text + ":" + etPort.text + "/"
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        etHost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                tvUrlError.visibility = View.GONE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                tvManualUrl.text = etScheme.text.toString() + "://" + etHost.text + ":" + etPort.text + "/"
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        etPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                tvUrlError.visibility = View.GONE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                tvManualUrl.text = etScheme.text.toString() + "://" + etHost.text + ":" + etPort.text + "/"
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // The dialog is shown before the soft keyboard is requested for the host field.
        alertDialog.show()
        Utils.showSoftKeyboard(activity, etHost)
    }

    /**
     * Lists every AppMode by name and preselects the stored one; the match uses case-sensitive ==,
     * so a name differing only in case leaves index 0 selected.
     */
    private fun openChangeServerDialog() {
        val builder = AlertDialog.Builder(activity!!)
        val modes: Array<Config.AppMode> = Config.AppMode.values()
        val serverNames = arrayOfNulls<String>(modes.size)
        val currentAppModeName = Config.getCurrentAppModeName(activity)
        var currentMode = 0
        for (i in modes.indices) {
            serverNames[i] = modes[i].name
            if (currentAppModeName == serverNames[i]) {
                currentMode = i
            }
        }
        // A tap applies the choice at once, since the dialog has no confirm button.
        builder.setSingleChoiceItems(serverNames, currentMode) { dialog, which ->
            val appModeName = serverNames[which]
            tvServer.text = appModeName
            // MANUAL only opens the manual dialog here; the mode is stored when that dialog's Done
            // is pressed.
            if (appModeName.equals(Config.AppMode.MANUAL.name, ignoreCase = true)) {
                if (changeServerDialog != null)
                    changeServerDialog!!.dismiss()
                openManualServerDialog()
            } else {
                // Any other mode resets device type to 1492, turns sign-up off and hides its link
                // before storing the mode name.
                Dependencies.saveDeviceType(activity, 1492)
                Dependencies.setSignupEnable(activity, false)
                tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
                Config.setAppMode(activity, appModeName)
            }
            // Closes the chooser after every choice.
            if (changeServerDialog != null)
                changeServerDialog!!.dismiss()
        }
        changeServerDialog = builder.create()
        changeServerDialog?.show()
    }

    /**
     * Returns early while the host's forgotPasswordClickable is false, and calls delayClickable
     * before opening the screen; the typed email is passed under the key "email".
     */
    private fun gotoForgotPasswordScreen() {
        if (!activity!!.forgotPasswordClickable) return
        activity!!.delayClickable()
        val bundle = Bundle()
        bundle.putString("email", Utils.get(etEmail))
        activity!!.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle))
    }

    /**
     * A snackbar names the first empty field, checked as username then password; only when both
     * lengths are above zero does loginViaEmail run. Exceptions are printed and swallowed.
     */
    private fun attemptLogin() {
        try {
            if (Utils.get(etEmail).length == 0) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_username_text))
                return
            }
            if (Utils.get(etPassword).length == 0) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_password_text))
                return
            }
            loginViaEmail()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard and locks the controls before handing the credentials to the host, so a
     * second tap cannot start another login.
     */
    private fun loginViaEmail() {
        Utils.hideSoftKeyboard(activity)
        manageVisibilityAccess(true)
        activity!!.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword))
    }

    /**
     * true hides the forgot-password link with INVISIBLE so the layout keeps its space, makes the
     * button unclickable, disables sign-up and shows the signing-in text; false reverses each of
     * these.
     */
    fun manageVisibilityAccess(isLocked: Boolean) {
        try {
            Utils.setVisibility(if (isLocked) View.INVISIBLE else View.VISIBLE, tvForgotPassword)
            btnSignIn.isClickable = !isLocked
            tvSignUp.isEnabled = !isLocked
            btnSignIn.text = Restring.getString(activity, if (isLocked) R.string.signing_in_text else R.string.sign_in)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Empty and without a super call, so this fragment writes nothing to outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {}
    override fun performNegativeAction(purpose: Int, backpack: Bundle) {}
    /**
     * Purpose 605 re-runs loginViaEmail with the current field texts; other purposes, and every
     * negative action, do nothing.
     */
    override fun performPositiveAction(purpose: Int, backpack: Bundle) {
        when (purpose) {
            605 -> loginViaEmail()
        }
    }

    /**
     * The Done key goes through performClick, so it follows the same path as tapping the button,
     * including the analytics event; returning false leaves the action unconsumed.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            btnSignIn.performClick()
        return false
    }

    /**
     * Each tap on the password field flips between masked and plain text and swaps the end icon to
     * match.
     */
    private fun setPasswordListener() {
        etPassword.setOnClickListener {
            try {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                // Puts the cursor after the last character once the input type has been switched.
                etPassword.setSelection(etPassword.text!!.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds one shared LoginFragment: getInstance creates it on first use, and setInstance
     * replaces it or, given null, makes the next getInstance build a new one.
     */
    companion object {
        private var loginFragment: LoginFragment? = null

        fun getInstance(): LoginFragment {
            if (loginFragment == null) {
                loginFragment = LoginFragment()
            }
            return loginFragment!!
        }

        fun setInstance(instance: LoginFragment?) {
            loginFragment = instance
        }

        /**
         * color must be a resolved color value, as returned by ContextCompat.getColor, not a
         * resource id. The span covers the whole string.
         */
        private fun getColoredString(text: String?, color: Int): Spannable {
            // The span runs from 0 to the full length, so every character takes the color.
            val spannable: Spannable = SpannableString(text)
            spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }
}
