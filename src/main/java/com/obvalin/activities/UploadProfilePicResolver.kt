/*
 * Handles the reply to a profile picture upload for ProfileActivity. Both outcomes clear the
 * updating flag and hide the spinner. Success stores the returned image in the activity's
 * fleetInfo and, when face authentication is enabled in the stored fleet info, also saves the
 * bytes of the local file at userImage. Failure shows a retry or cancel dialog whose listener
 * wraps this resolver.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View

import com.amazonaws.util.IOUtils
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver

import java.io.File
import java.io.FileInputStream

class UploadProfilePicResolver(
    private val profileActivity: ProfileActivity,
    internal val userImage: String,
    activity: Activity,
    showLoader: Boolean?,
    showErrorDialog: Boolean?
) : ResponseResolver<CommonResponse>(activity, showLoader, showErrorDialog) {

    override fun success(commonResponse: CommonResponse?) {
        profileActivity.isProfileUpdating = false
        profileActivity.loadingSpinner.visibility = View.GONE
        val pojo: UniversalPojo = commonResponse?.toResponseModel(UniversalPojo::class.java) as UniversalPojo
        val profilePic = pojo.fleetImage
        profileActivity.fleetInfo!!.fleet_image = profilePic
        // Marks the new picture as a face profile image.
        profileActivity.fleetInfo!!.is_face_profile_image = 1
        // Checks the fleet info stored in Dependencies, not the activity's in-memory copy, to
        // decide whether face authentication is on.
        var fleetInfo = Dependencies.getFleetInfo(profileActivity)
        if (fleetInfo.isFaceAuthenticationEnabled) {
            val data: ByteArray
            //checking if face rec enable then saving profile picture
            try {
                // use closes the file stream even if reading fails.
                data = FileInputStream(File(userImage)).use { IOUtils.toByteArray(it) }
                Dependencies.saveUserProfileImage(data)
            } catch (e: Exception) {
                // A local read error is only printed; the upload still counts as successful.
                e.printStackTrace()
            }

        }
    }

    override fun failure(error: APIError<*>) {
        profileActivity.isProfileUpdating = false
        // The spinner is hidden before the dialog so a retry can show it again.
        profileActivity.loadingSpinner.visibility = View.GONE
        //in case of failure, give user option to retry or cancel
        OptionsDialog.Builder(profileActivity)
            .message(
                Restring.getString(
                    profileActivity,
                    R.string.failed_to_save_profile_text
                ) + error.message
            )
            .positiveButton(R.string.retry_text)
            .negativeButton(R.string.cancel_text)
            .listener(UploadProfilePicFailureListener(this))
            .build().show()
    }
}
