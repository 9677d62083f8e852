/*
 * Watches the account's paid-until time. checkIsOverDate logs in again to refresh that time.
 * compare then either schedules the next check for the moment of expiry or declares the account
 * expired. The checking flag and the timer are shared state: stop clears both, and each check
 * begins with stop, dropping any earlier timer.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.provider.Settings
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.LoginResp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Ends the use of an account whose paid-until time, as the server gives it, has passed.
 */
class OverDateUtil(private val activity: Activity, private val handler: OnCheckOverDateHandler) {
    abstract class OnCheckOverDateHandler {
        abstract fun onOverDate()
    }

    private var checking = false
    private var timer: Disposable? = null

    /**
     * Asks the server for the paid-until time; once it has passed, calls onOverDate and tells the user,
     * until then checks again at that time.
     */
    fun checkIsOverDate() {
        stop()
        checking = true
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The default listener shows no loading dialog for these background checks.
        ApiService.getInstance(activity)?.login(androidId, object : ApiService.OnFinishListener<LoginResp>() {
            override fun onResp(t: LoginResp) {
                UserManager.setLoginInfo(t)
                compare(t.expire_time)
            }

            // Without an answer, the time held since login still counts.
            override fun onFail(t: Throwable) {
                // Overriding onFail means no toast; with no held login the time is 0, which counts
                // as expired.
                compare(UserManager.getLoginInfo()?.expire_time ?: 0)
            }
        })
    }

    private fun compare(expireTime: Long) {
        // An answer that arrives after stop is ignored.
        if (!checking) return
        // Example: an expiry at now + 60,000 ms gives left = 60,000, so the check reruns in one
        // minute; left 0 or below means expired.
        val left = expireTime - System.currentTimeMillis()
        if (left > 0) {
            // The wait runs on the io scheduler, but the recheck runs on the main thread, where
            // the dialog can be shown.
            timer = Observable.timer(left, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkIsOverDate() }
            return
        }
        handler.onOverDate()
        ConfirmDialog.showConfirmDialog(activity, "您的套餐已到期\n请购买套餐后使用", object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm(dialog: ConfirmDialog) {
                dialog.dismiss()
            }
        })
    }

    fun stop() {
        checking = false
        timer?.dispose()
    }
}
