/*
 * Shows the sign-up template's items as rows of a label and a value field, and saves the values.
 * render inflates one EditText per item, in the same order as items, and keeps them in
 * valueFields. copyValues relies on that index match to write the typed text back into the items.
 * Both save and onSaveInstanceState call copyValues first, so the list sent or kept always holds
 * what was typed.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.SignupTemplateItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The agent's sign-up details (from the profile screen, request 530): the template's items, label and
 * value, under the template's name. When the template is editable the values can be changed and saved.
 */
class VerificationActivity : BaseActivity(), View.OnClickListener {

    private var fleetInfo: FleetInfo? = null
    private var items: ArrayList<SignupTemplateItem> = ArrayList()
    private var isEditable = false
    /**
     * valueFields[i] is the field for items[i]. render is the only code that fills it, one field
     * per item.
     */
    private val valueFields = ArrayList<EditText>()

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_verification)
        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.text = Restring.getString(this, R.string.save)
        Utils.setOnClickListener(this, findViewById(R.id.llBack), btnSave)
    }

    /**
     * Saved state (with the values typed so far) comes before the extras the profile screen put.
     */
    override fun render(savedInstanceState: Bundle?) {
        // Without saved state or extras, render returns early and draws no rows.
        val bundle = savedInstanceState ?: intent.extras ?: return
        fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
        // A missing item list becomes empty, which gives a screen with a title and no rows.
        items = bundle.getParcelableArrayList<SignupTemplateItem>(UniversalPojo::class.java.name) ?: ArrayList()
        isEditable = bundle.getBoolean("is_editable")
        findViewById<TextView>(R.id.tvTitle).text = bundle.getString(SignupTemplateData::class.java.name)
        // For a read-only template, Save is hidden and each field is disabled below, so no value
        // can be changed.
        findViewById<View>(R.id.btnSave).visibility = if (isEditable) View.VISIBLE else View.GONE

        val llItems = findViewById<LinearLayout>(R.id.llItems)
        for (item in items) {
            val row = LayoutInflater.from(this).inflate(R.layout.verification_item, llItems, false)
            row.findViewById<TextView>(R.id.tvLabel).text = item.label
            val etValue = row.findViewById<EditText>(R.id.etValue)
            etValue.setText(item.value)
            etValue.isEnabled = isEditable
            valueFields.add(etValue)
            llItems.addView(row)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            R.id.btnSave -> save()
        }
    }

    private fun copyValues() {
        // This pairs fields and items by index. It depends on render having added exactly one
        // field for each item.
        for (i in items.indices) items[i].value = Utils.get(valueFields[i])
    }

    private fun save() {
        // The keyboard is hidden before the values are copied and sent.
        Utils.hideSoftKeyboard(this)
        copyValues()
        // fleetInfo is read with `!!`, so Save throws if no FleetInfo was passed. fleet_id is sent
        // after conversion by Utils.toInt.
        val params = CommonParams.Builder()
                .add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
                .add("signup_template_items", Gson().toJson(items))
                .build()
        RestClient.getApiInterface(this).saveSignupFleet(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse?) {
                        // The result carries no data, so the caller learns only that the save
                        // succeeded.
                        setResult(RESULT_OK, Intent())
                        Transition.exit(this@VerificationActivity)
                    }

                    // The resolver shows the error dialog. The screen and its typed values are
                    // kept, so Save can be tried again.
                    override fun failure(error: APIError<*>?) {
                    }
                })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        copyValues()
        // The original extras are copied first, so the FleetInfo, title and editable flag survive.
        // The edited list put next replaces the extras' list under the same key.
        intent.extras?.let { outState.putAll(it) }
        outState.putParcelableArrayList(UniversalPojo::class.java.name, items)
        super.onSaveInstanceState(outState)
    }
}
