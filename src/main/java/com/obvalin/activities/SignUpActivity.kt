/*
 * Collects a new agent's details, checks them and posts them to the fleet server. The checks run
 * in order (name, email, phone, password), and the first failing field gets an error mark and ends
 * the attempt. Only when every check passes is fleetSignup called, through a resolver that shows a
 * loader and an error dialog. On success, the server's message is shown in an alert.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Opened from the sign-in screen's sign-up link. A new agent registers on the fleet server with name,
 * email, phone and password, then signs in with them.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener {

    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSignUp: Button

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_sign_up)
        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        btnSignUp = findViewById(R.id.btnSignUp)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.sign_up)
        etName.hint = Restring.getString(this, R.string.name)
        etEmail.hint = Restring.getString(this, R.string.email)
        etPhone.hint = Restring.getString(this, R.string.phone)
        etPassword.hint = Restring.getString(this, R.string.password_hint)
        btnSignUp.text = Restring.getString(this, R.string.sign_up_button)
        Utils.setOnClickListener(this, findViewById(R.id.llBack), btnSignUp)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            R.id.btnSignUp -> signUp()
        }
    }

    /**
     * The phone keeps only digits and dots, as on the profile screen. A refusal from the server shows in
     * the resolver's error dialog and the form stays filled.
     */
    private fun signUp() {
        // The keyboard is hidden first, so error marks and the loader are not covered by it.
        Utils.hideSoftKeyboard(this)
        // Utils.isEmpty is given the required-field message for the name. A true result ends the
        // sign-up before any other field is checked.
        if (Utils.isEmpty(etName, Restring.getString(this, R.string.required))) return
        // The email is trimmed once, and the same trimmed value is both validated and sent.
        val email = Utils.get(etEmail).trim()
        if (!Utils.isEmailValid(email)) {
            Utils.setErrorOn(etEmail, Restring.getString(this, R.string.invalid_email))
            return
        }
        // Every character other than a digit or a dot is removed before validation. For example,
        // "(555) 123-4567" becomes "5551234567", and a leading "+" is dropped too.
        val phone = Utils.get(etPhone).replace("[^\\d.]".toRegex(), "")
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.setErrorOn(etPhone, Restring.getString(this, R.string.invalid_phone_number))
            return
        }
        val password = Utils.get(etPassword)
        // The password is not trimmed, so spaces count toward the six characters: "abc de" has six
        // and passes.
        if (password.length < 6) {
            Utils.setErrorOn(etPassword, Restring.getString(this, R.string.password_too_short))
            return
        }
        // The name is sent trimmed, while the password is sent exactly as typed.
        val params = CommonParams.Builder()
                .add("name", Utils.get(etName).trim())
                .add("email", email)
                .add("phone", phone)
                .add("password", password)
                .build()
        RestClient.getApiInterface(this).fleetSignup(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    // Here the response parameter is non-null, so the server's message is read
                    // without a null check.
                    override fun success(commonResponse: CommonResponse) {
                        // Dismissing the server's message returns to the sign-in screen.
                        AlertDialog.Builder(this@SignUpActivity)
                                .message(commonResponse.message)
                                .listener(object : AlertDialog.Listener {
                                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                        Transition.exit(this@SignUpActivity)
                                    }
                                })
                                .build()
                                .show()
                    }

                    // The resolver's error dialog already reports a failure, so nothing is cleared
                    // and the user can tap Sign up again.
                    override fun failure(error: APIError<*>) {
                    }
                })
    }
}
