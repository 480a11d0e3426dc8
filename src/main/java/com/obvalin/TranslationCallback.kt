/*
 * Handles the response to a translation download for a chosen language. On success it parses the
 * response into a Translation and stores it through AppManager under languageCode. It then shows
 * languageName on the settings screen, closes the language panel with an animation and tells the
 * user that the change applies after a restart. The failure handler has an empty body.
 */
package com.obvalin

import android.app.Activity

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.model.Translation
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

internal class TranslationCallback(private val settingsActivity: SettingsActivity, private val languageCode: String, private val languageName: String, activity: Activity, showLoader: Boolean?, showErrorDialog: Boolean?) : ResponseResolver<CommonResponse>(activity, showLoader, showErrorDialog) {

    override fun success(commonResponse: CommonResponse?) {
        // If the response is null, the safe call yields null and the cast to Translation throws.
        val translation = commonResponse?.toResponseModel<Translation>(Translation::class.java) as Translation
        AppManager.getInstance().setLanguageStrings(settingsActivity, translation, languageCode)
        settingsActivity.tvChangeLanguage.text = languageName
        settingsActivity.closeLayoutWithAnimation(settingsActivity.layoutLanguageSetting)
        Utils.snackBar(settingsActivity, Restring.getString(settingsActivity, R.string.language_affects_after_restart_text))
    }

    override fun failure(error: APIError<*>?) {}
}
