package com.obvalin.activities

import android.os.Bundle

import com.obvalin.dialog.OptionsDialog

/**
 * Retry uploads the same picture again; Cancel leaves the profile as it is.
 */
class UploadProfilePicFailureListener(resolver: UploadProfilePicResolver) : OptionsDialog.Listener {

    private val profileActivity = resolver.activity as ProfileActivity

    private val userImage = resolver.userImage

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        profileActivity.uploadProfilePic(userImage)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
    }
}
