package com.kyle.shadowsocks.core

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the VPN of the shadowsocks core, which is not served; the VPN itself is a device
 * function and is not rebuilt. After the VPN permission it opens a TCP connection to the chosen line:
 * Connected while that is open, traffic from android.net.TrafficStats meanwhile. Each change reaches the
 * listener on the main thread.
 */
class VpnManager private constructor() {
    interface OnStatusChangeListener {
        fun onStatusChanged(s: BaseService.State, msg: String)

        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
    }

    var state = BaseService.State.Idle
        private set
    private var listener: OnStatusChangeListener? = null
    private val main = Handler(Looper.getMainLooper())
    private var socket: Socket? = null
    private var traffic: Disposable? = null
    private var pending: Pair<Long, (Boolean) -> Unit>? = null

    fun setOnStatusChangeListener(listener: OnStatusChangeListener) {
        this.listener = listener
    }

    /**
     * Connects through line profileId once the VPN permission is given; result(true) once under way,
     * result(false) when the permission is refused or there is no such line.
     */
    fun start(activity: Activity, profileId: Long, result: (Boolean) -> Unit) {
        val intent = VpnService.prepare(activity) ?: return connect(profileId, result)
        pending = profileId to result
        activity.startActivityForResult(intent, REQUEST_VPN)
    }

    /**
     * The answer to the VPN permission.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_VPN) return
        val (profileId, result) = pending ?: return
        pending = null
        if (resultCode == Activity.RESULT_OK) connect(profileId, result) else result(false)
    }

    private fun connect(profileId: Long, result: (Boolean) -> Unit) {
        val profile = ProfileManager.getAllProfiles()?.find { it.id == profileId } ?: return result(false)
        val connection = Socket()
        socket = connection
        result(true)
        change(BaseService.State.Connecting, "")
        Schedulers.io().scheduleDirect {
            val error = try {
                connection.connect(InetSocketAddress(profile.host, profile.remotePort), 5000)
                null
            } catch (e: IOException) {
                e
            }
            main.post {
                // A stop while connecting has already let this connection go.
                if (socket !== connection) return@post
                if (error == null) {
                    change(BaseService.State.Connected, "")
                    countTraffic(profileId)
                } else {
                    socket = null
                    change(BaseService.State.Stopped, error.toString())
                }
            }
        }
    }

    fun stop() {
        val connection = socket ?: return
        socket = null
        traffic?.dispose()
        change(BaseService.State.Stopping, "")
        Schedulers.io().scheduleDirect {
            connection.close()
            main.post { change(BaseService.State.Stopped, "") }
        }
    }

    private fun countTraffic(profileId: Long) {
        val tx0 = android.net.TrafficStats.getTotalTxBytes()
        val rx0 = android.net.TrafficStats.getTotalRxBytes()
        var last = TrafficStats()
        traffic = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            val tx = android.net.TrafficStats.getTotalTxBytes() - tx0
            val rx = android.net.TrafficStats.getTotalRxBytes() - rx0
            last = TrafficStats(tx - last.txTotal, rx - last.rxTotal, tx, rx)
            listener?.onTrafficUpdated(profileId, last)
        }
    }

    private fun change(s: BaseService.State, msg: String) {
        state = s
        listener?.onStatusChanged(s, msg)
    }

    companion object {
        const val REQUEST_VPN = 1

        private val instance = VpnManager()

        fun getInstance() = instance
    }
}
