package com.obvalin.appdata

import android.content.Intent
import android.os.Bundle
import com.obvalin.HomeActivity
import com.obvalin.LauncherActivity
import com.obvalin.appdata.Constants.LoginStatus
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData

/**
 * The last step of every login, online or from the stored login data: keeps the session and opens
 * the home screen with the agent's FleetInfo. Written in Kotlin to reach the launcher's internal
 * login state.
 */
class LoginDataParser(private val launcher: LauncherActivity) {

    fun parseLoginData2(loginData: LoginData?) {
        val fleetInfo = loginData?.fleetInfo?.firstOrNull()
        if (fleetInfo == null) {
            launcher.loginStatus = LoginStatus.FAILED
            launcher.displayStatus()
            launcher.onLoginFailed(0)
            return
        }
        // A credentials login issues a new token; a token login keeps the stored one.
        if (!fleetInfo.access_token.isNullOrEmpty()) Dependencies.saveAccessToken(launcher, fleetInfo.access_token)
        Dependencies.saveLoginData(launcher, loginData)
        Dependencies.saveFleetInfo(launcher, fleetInfo)
        AppManager.getInstance().fleetInfo = fleetInfo
        launcher.loginStatus = LoginStatus.SUCCESS
        launcher.displayStatus()

        val bundle = Bundle()
        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
        launcher.startActivity(Intent(launcher, HomeActivity::class.java).putExtras(bundle))
        launcher.finish()
    }
}
