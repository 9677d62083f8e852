package com.dranetor.fifa.utils

import android.app.Activity
import com.dranetor.fifa.dialog.ConfirmDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Ends the use of an account whose paid-until time, as the server gave it at login, has passed.
 */
class OverDateUtil(private val activity: Activity, private val handler: OnCheckOverDateHandler) {
    abstract class OnCheckOverDateHandler {
        abstract fun onOverDate()
    }

    private var timer: Disposable? = null

    /**
     * Calls onOverDate and tells the user once the time has passed; until then checks again at that time.
     */
    fun checkIsOverDate() {
        stop()
        val left = (UserManager.getLoginInfo()?.expire_time ?: 0) - System.currentTimeMillis()
        if (left > 0) {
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
        timer?.dispose()
    }
}
