/*
 * Holds the login only in memory, so it is lost with the process; MainActivity and OverDateUtil
 * set it, and logout clears it.
 */
package com.dranetor.fifa.utils

import adstub.AdStandIn
import android.app.Activity
import com.dranetor.fifa.http.entity.LoginResp

object UserManager {
    private var loginInfo: LoginResp? = null

    /**
     * The held login, or null before login and after logout.
     */
    fun getLoginInfo(): LoginResp? = loginInfo

    fun setLoginInfo(resp: LoginResp?) {
        loginInfo = resp
    }

    /**
     * Ads come from an ad service that is not rebuilt here; its stand-in has none to show.
     */
    fun showAd(activity: Activity) {
        AdStandIn.show(activity)
    }
}
