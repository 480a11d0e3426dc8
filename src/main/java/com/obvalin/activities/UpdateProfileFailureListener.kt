package com.obvalin.activities

import android.os.Bundle

import com.obvalin.dialog.OptionsDialog

/**
 * Retry sends the profile save again from the fields as they stand; Cancel leaves the screen in
 * edit mode.
 */
class UpdateProfileFailureListener(resolver: UpdateProfileResolver) : OptionsDialog.Listener {

    private val profileActivity = resolver.activity as ProfileActivity

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        profileActivity.updateProfile()
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
    }
}
