/*
 * Provides the login, logout and VPN start that the screens call. register answers from
 * UserManager's held login when there is one, and only otherwise calls ApiService.login. The
 * answer is stored before LoginEvent is posted and before the caller's listener runs. logout works
 * in the reverse order: the connection first, then the held login and the sticky event, then every
 * activity that AppManager tracks.
 */
package com.dranetor.fifa

import android.app.Activity
import android.provider.Settings
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.intefaces.OnVpnListener
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.preference.DataStore
import org.greenrobot.eventbus.EventBus

/**
 * The login and the VPN start that the screens share.
 */
object MainActivity {
    /**
     * An open class with an empty default rather than an interface, so callers extend it as an
     * anonymous object.
     */
    open class OnLoginListener {
        /**
         * Runs once the device is logged in.
         */
        open fun onLogin(androidId: String, resp: LoginResp) {}
    }

    /**
     * Registers the device by its Android id, holds the login and posts LoginEvent(true) sticky; while
     * logged in it answers from the held login, with no request.
     */
    fun register(activity: Activity, listener: OnLoginListener, showDlg: Boolean) {
        // Settings can return null; the empty string then goes to the server as the id.
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        UserManager.getLoginInfo()?.let {
            // With a held login the listener runs synchronously, before register returns.
            listener.onLogin(androidId, it)
            return
        }
        ApiService.getInstance(activity)?.login(androidId, object : ApiService.OnFinishListener<LoginResp>(showDlg) {
            override fun onResp(t: LoginResp) {
                UserManager.setLoginInfo(t)
                // Posted sticky, so screens that subscribe later still receive the login.
                EventBus.getDefault().postSticky(LoginEvent(true))
                listener.onLogin(androidId, t)
            }
        })
    }

    /**
     * Stops a running connection, forgets the login and closes the app's activities.
     */
    fun logout(activity: Activity) {
        Core.stopService()
        UserManager.setLoginInfo(null)
        EventBus.getDefault().removeStickyEvent(LoginEvent::class.java)
        AppManager.getInstance().finishAllActivity()
    }

    /**
     * Starts the VPN through the line DataStore.profileId.
     */
    fun startVpn(activity: Activity, listener: OnVpnListener) {
        VpnManager.getInstance().start(activity, DataStore.profileId) { started ->
            if (started) listener.onSuccess() else listener.onFail()
        }
    }
}
