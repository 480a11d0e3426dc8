/*
 * Lets a user ask for a password reset email from inside the launcher activity. When the view is
 * created, the fragment wires up the email field and the submit button and applies localized
 * strings. onStart fills the field from the "email" argument, but only if that address is valid.
 * Submitting, either by a click or by the keyboard's done action routed through performClick,
 * checks the address, locks the button and posts it to the fleet forgot-password endpoint. Success
 * shows an alert whose action returns to the sign-in screen, and failure unlocks the button. The
 * companion object caches one instance, which each call to getInstance reuses.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.pedalme.agent.R

import com.obvalin.LauncherActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class ForgotPasswordFragment : BaseFragmentX(), View.OnClickListener,
        OptionsDialog.Listener, TextView.OnEditorActionListener {

    private lateinit var etEmail: EditText
    lateinit var btnSubmit: Button
    private var activity: LauncherActivity? = null
    /**
     * This id both looks up the button in init and matches it in onClick.
     */
    private val iSubmit = R.id.btnSubmit

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a LauncherActivity, because any other context makes this cast throw
        // ClassCastException during attach.
        activity = context as LauncherActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.obvalin.R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
        init(parentView)
    }

    private fun init(parentView: View) {
        Log.e(TAG, "init")
        etEmail = parentView.findViewById(com.obvalin.R.id.etEmail)
        etEmail.setOnEditorActionListener(this)
        btnSubmit = parentView.findViewById(iSubmit)
        btnSubmit.setOnClickListener(this)
        setStrings(parentView)
    }

    private fun setStrings(parentView: View) {
        try {
            (parentView.findViewById(com.obvalin.R.id.tvInformationText) as TextView).text = Restring.getString(activity, com.obvalin.R.string.enter_your_forgot_password_information)
            (parentView.findViewById(com.obvalin.R.id.tvForgotPasswordText) as TextView).text = Restring.getString(activity, com.obvalin.R.string.forgot_password)
            // If any lookup or Restring call above throws, the labels after it keep the text from
            // the layout.
            btnSubmit.text = Restring.getString(activity, com.obvalin.R.string.submit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // arguments!! throws when no bundle was supplied, and the catch swallows that, leaving
            // the field and its hint unset. Because onStart runs on every restart, it resets the
            // field to this value each time.
            var email = arguments!!.getString("email", "")
            email = if (Utils.isEmailValid(email)) email else ""
            etEmail.setText(Utils.assign(email))
            etEmail.hint = Restring.getString(activity, com.obvalin.R.string.email)
            Utils.adjustCursor(etEmail)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onClick(v: View) {
        when (v.id) {
            iSubmit -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit")
                sendRequestToResetPassword()
            }
        }
    }

    private fun sendRequestToResetPassword() {
        // An invalid address only shows an error on the field, and no request is sent.
        if (Utils.isEmailValid(Utils.get(etEmail))) {
            performResetPasswordAction()
        } else {
            try {
                Utils.setErrorOn(etEmail, Restring.getString(activity, com.obvalin.R.string.please_enter_valid_email_text))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun performResetPasswordAction() {
        // Locking first makes the button unclickable and shows the wait text, which blocks repeat
        // submissions while the request is pending. Only failure releases the lock.
        lockVisibilityAccess(true)
        val params = CommonParams.Builder()
                .add("email", Utils.get(etEmail))
                .build()
        val apiInterface = RestClient.getApiInterface(activity)
        apiInterface.fleetForgotPassword(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        AlertDialog.Builder(activity)
                                .message(commonResponse.message)
                                .listener(object : AlertDialog.Listener {
                                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                        performBackAction()
                                    }
                                })
                                .build()
                                .show()
                        try {
                            // The button stays unclickable after success, since the lock is never
                            // released here. Only its label changes.
                            btnSubmit.text = Restring.getString(activity, com.obvalin.R.string.done_capital_text)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        lockVisibilityAccess(false)
                    }
                })
    }

    internal fun lockVisibilityAccess(isLocked: Boolean) {
        btnSubmit.isClickable = !isLocked
        try {
            btnSubmit.text = Restring.getString(activity, if (isLocked) com.obvalin.R.string.please_wait_text else com.obvalin.R.string.submit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun performBackAction() {
        if (activity != null) activity!!.showSignInScreen(this, false)
    }

    /**
     * Purpose 606 resends the request using the field's current text, and other purposes do
     * nothing.
     */
    override fun performPositiveAction(purpose: Int, backpack: Bundle) {
        when (purpose) {
            606 -> performResetPasswordAction()
        }
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle) {
    }

    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnSubmit.performClick()
        }
        // Returning false leaves the action unconsumed, so the default IME handling still runs
        // after the click.
        return false
    }

    companion object {
        private const val TAG = "ForgotPasswordFragment"
        private var forgotPasswordFragment: ForgotPasswordFragment? = null

        /**
         * Creates the instance lazily. Arguments are attached only while none are set, so a later
         * call with a different bundle keeps the first email.
         */
        fun getInstance(args: Bundle?): ForgotPasswordFragment? {
            if (forgotPasswordFragment == null) {
                forgotPasswordFragment = ForgotPasswordFragment()
            }
            if (forgotPasswordFragment!!.arguments == null && args != null)
                forgotPasswordFragment!!.arguments = args
            return forgotPasswordFragment
        }

        fun setInstance(instance: Fragment?) {
            // Replaces the cached instance, or clears it when passed null. A non-null fragment of
            // any other type throws ClassCastException.
            forgotPasswordFragment = instance as ForgotPasswordFragment?
        }
    }
}
