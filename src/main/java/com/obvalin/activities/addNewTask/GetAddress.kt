/*
 * Lets the user type an address and turns it into a position. render reads the passed address, the
 * optional position and the address type. A search, started from the button or the keyboard
 * action, either returns the passed values unchanged or geocodes the text on a background thread.
 * onGeocoded switches to the UI thread and then shows a not-found snackbar or calls returnAddress,
 * which sets RESULT_OK and closes the screen.
 */
package com.obvalin.activities.addNewTask

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.io.IOException

/**
 * Address picker of the create-task screen (request 520). Starts with the address and position passed
 * in; the typed address is geocoded and handed back as selected_address and selected_latlng.
 */
class GetAddress : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * One geocoder for the screen, so a run can give it the addresses it answers with.
     */
    lateinit var geocoder: Geocoder

    private lateinit var etAddress: EditText
    private var passedAddress: String? = null
    /**
     * This stays null unless both the latitude and the longitude extras are present.
     */
    private var passedLatLng: LatLng? = null

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_get_address)
        geocoder = Geocoder(this)
        etAddress = findViewById(R.id.etAddress)
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        etAddress.hint = Restring.getString(this, R.string.get_address_hint)
        btnSearch.text = Restring.getString(this, R.string.get_address_search)
        etAddress.setOnEditorActionListener(this)
        Utils.setOnClickListener(this, findViewById(R.id.llBack), btnSearch)
    }

    /**
     * The position comes only when the create-task screen knows one. The title follows the address type.
     */
    override fun render(savedInstanceState: Bundle?) {
        // With no extras, an empty bundle stands in, so every lookup below gives null or false and
        // the title falls back to the generic address text.
        val bundle = intent.extras ?: Bundle()
        passedAddress = bundle.getString("address")
        if (bundle.containsKey("obvalin_latitude") && bundle.containsKey("obvalin_longitude")) {
            // Both keys are required. If only one is present, passedLatLng stays null, so even the
            // unchanged address is geocoded.
            passedLatLng = LatLng(bundle.getDouble("obvalin_latitude"), bundle.getDouble("obvalin_longitude"))
        }
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, when (bundle.getString("address_type")) {
            "pickup" -> R.string.pickup
            "delivery" -> R.string.delivery_text
            else -> R.string.address
        })
        // The passed address is filled in only on first creation, so text typed before a
        // recreation is not overwritten.
        if (savedInstanceState == null) etAddress.setText(Utils.assign(passedAddress))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            R.id.btnSearch -> searchAddress()
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Both the Search and the Done keys run the search. Returning true consumes the action,
        // and any other action falls through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            searchAddress()
            return true
        }
        return false
    }

    /**
     * The unchanged passed address goes back with its passed position; any other text is geocoded off
     * the main thread.
     */
    private fun searchAddress() {
        Utils.hideSoftKeyboard(this)
        val text = Utils.get(etAddress).trim()
        if (text.isEmpty()) {
            Utils.setErrorOn(etAddress, Restring.getString(this, R.string.required))
            return
        }
        // The shortcut compares the trimmed text, so a passed address with surrounding spaces
        // never matches and is geocoded instead.
        if (text == passedAddress && passedLatLng != null) {
            returnAddress(text, passedLatLng!!)
            return
        }
        // A new thread is started for each search, so the geocoder lookup does not run on the main
        // thread.
        Thread {
            // From API 33, the listener form is used. Its answer, and any error, go through
            // onGeocoded, which does the switch back to the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(text, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        onGeocoded(addresses.firstOrNull())
                    }

                    override fun onError(errorMessage: String?) {
                        onGeocoded(null)
                    }
                })
            } else {
                // Before API 33, the blocking call is used directly on this thread. An IOException
                // becomes null, which leads to the not-found message.
                val address = try {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocationName(text, 1)?.firstOrNull()
                } catch (e: IOException) {
                    null
                }
                onGeocoded(address)
            }
        }.start()
    }

    private fun onGeocoded(address: Address?) {
        runOnUiThread {
            // An address that lacks either coordinate counts as not found, just like an empty
            // result or an error.
            if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
                Utils.snackBar(this, Restring.getString(this, R.string.get_address_not_found), 0)
            } else {
                // The geocoder's first address line is returned when it has one. Otherwise the
                // text as typed is sent back with the found position.
                returnAddress(address.getAddressLine(0) ?: Utils.get(etAddress).trim(), LatLng(address.latitude, address.longitude))
            }
        }
    }

    private fun returnAddress(address: String, latLng: LatLng) {
        val bundle = Bundle()
        bundle.putString("selected_address", address)
        bundle.putParcelable("selected_latlng", latLng)
        // The address and the position go back under the keys selected_address and
        // selected_latlng.
        setResult(RESULT_OK, Intent().putExtras(bundle))
        Transition.exit(this)
    }
}
