/*
 * When the rights panel's animation ends, this listener hides the settings screen's overlay and
 * rights layout and opens a text-input dialog that asks for a reason. Submitting the dialog passes
 * the typed text and the rightType fixed at construction to SettingsActivity.submitFleetRights.
 */
package com.obvalin

import android.animation.Animator
import android.os.Bundle
import android.view.View

import com.obvalin.appdata.Restring
import com.obvalin.dialog.TextInputDialog

internal class FleetRightSelectedListener(private val settingsActivity: SettingsActivity, private val rightType: Int) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {

        // The panel is hidden only after the animation finishes, so it stays visible while it
        // animates out.
        settingsActivity.vOverlay.visibility = View.GONE

        settingsActivity.layoutRights!!.visibility = View.GONE

        TextInputDialog.Builder(settingsActivity)
                .hint(Restring.getString(settingsActivity, R.string.add_a_reason_text))
                .positiveButton(Restring.getString(settingsActivity, R.string.submit))
                .negativeButton(Restring.getString(settingsActivity, R.string.discard_text))
                .listener(object : TextInputDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // This assumes the dialog returns a bundle with text under
                        // KEY_INPUTTED_TEXT; if the bundle or the text is missing, the !! throws.
                        settingsActivity.submitFleetRights(backpack!!.getString(TextInputDialog.KEY_INPUTTED_TEXT)!!, rightType)
                    }

                    // Discarding sends no rights request.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                    }
                }).build().show()
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
