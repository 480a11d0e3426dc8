/*
 * Handles the result of saving vehicle details from the settings screen. On success it copies the
 * selected vehicle type, model, color and licence number into settingsActivity.fleetInfo and calls
 * onVehicleInfoChange. On failure it shows a dialog with the error message that offers retry or
 * cancel.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle

import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver

internal class SaveVehicleInfoCallback(private val settingsActivity: SettingsActivity, private val model: String, private val color: String, private val licenceNumber: String, activity: Activity) : ResponseResolver<CommonResponse>(activity) {

    override fun success(commonResponse: CommonResponse?) {
        // The vehicle type is stored in its string form. fleetInfo must be non-null here, or each
        // !! throws.
        settingsActivity.fleetInfo!!.transport_type = settingsActivity.selectedVehicleType.toString()
        settingsActivity.fleetInfo!!.transport_desc = model
        settingsActivity.fleetInfo!!.color = color
        settingsActivity.fleetInfo!!.license = licenceNumber
        settingsActivity.onVehicleInfoChange()
    }

    override fun failure(error: APIError<*>) {
        OptionsDialog.Builder(settingsActivity)
                .message(Restring.getString(settingsActivity, R.string.failed_to_save_profile_text) + error.message)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // Retry starts the vehicle update again. Cancel leaves fleetInfo
                        // unchanged, shows its vehicle again and ends the saving state.
                        settingsActivity.saveVehicleInfo()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        settingsActivity.onVehicleInfoChange()
                    }
                }).build().show()
    }
}
