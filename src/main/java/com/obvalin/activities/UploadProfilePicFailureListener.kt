package com.obvalin.activities

import android.os.Bundle

import com.obvalin.dialog.OptionsDialog

/**
 * Retry uploads the same picture again; Cancel leaves the profile as it is.
 */
class UploadProfilePicFailureListener(resolver: UploadProfilePicResolver) : OptionsDialog.Listener {

    private val profileActivity = resolver.activity as ProfileActivity

    // The resolver keeps the picture's path in a private field, so it is read from there.
    private val userImage = UploadProfilePicResolver::class.java.getDeclaredField("userImage")
        .run { isAccessible = true; get(resolver) as String }

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        profileActivity.uploadProfilePic(userImage)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
    }
}
