/*
 * Handles the reply to a profile update request for ProfileActivity. On success it writes the
 * entered name and phone into the activity's fleetInfo and fields, records the current team text
 * and stores the new access token. It then calls performCancelAction. On failure it clears the
 * updating flag and offers retry or cancel through an OptionsDialog whose listener wraps this
 * resolver.
 */
package com.obvalin.activities

import android.app.Activity
import android.util.Log

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver

//custom response resolver to be used as callback
class UpdateProfileResolver(private val profileActivity: ProfileActivity, private val username:String,
                            private val contact:String, activity: Activity,
                            showLoader: Boolean?, showErrorDialog: Boolean?) : ResponseResolver<CommonResponse>(activity, showLoader, showErrorDialog) {

    //on success being reported
    override fun success(commonResponse: CommonResponse?) {
        // The response body is converted into a UniversalPojo, which supplies the new access
        // token.
        val pojo = commonResponse?.toResponseModel(UniversalPojo::class.java) as UniversalPojo

        profileActivity.isProfileUpdating = false

        //save entered data
        profileActivity.fleetInfo!!.name = username
        profileActivity.fleetInfo!!.phone = contact
        // The fields are reset from fleetInfo so they show exactly what was saved.
        profileActivity.metName.setText(profileActivity.fleetInfo!!.name)
        profileActivity.metPhone.setText(profileActivity.fleetInfo!!.phone)
        profileActivity.fleetInfo!!.selectedTeam = profileActivity.metTeam.text.toString()

        //save new access token returned by the server
        Dependencies.saveAccessToken(profileActivity, pojo.accessToken)

        profileActivity.performCancelAction()
    }

    override fun failure(error: APIError<*>) {
        Log.e("performSave: ", "hit fail")
        // Cleared before the dialog so a retry can start a new update.
        profileActivity.isProfileUpdating = false
        //in case of failure, give user option to retry or cancel
        OptionsDialog.Builder(profileActivity)
                .message(Restring.getString(profileActivity, R.string.failed_to_save_profile_text) + error.message)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(UpdateProfileFailureListener(this))
                .build().show()
    }
}
