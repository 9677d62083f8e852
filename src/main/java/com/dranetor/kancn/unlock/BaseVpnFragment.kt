/*
 * Drives a VPN connect screen: it fetches server lines for the selected mode, stores them as
 * shadowsocks profiles, pings them, and lets the user pick a line or follow the fastest one before
 * starting or stopping the VPN service. A sticky login event starts the first getLine, whose
 * response replaces curLines, refreshes the line dialog and starts pinging; afterRequestData then
 * wires the line popup, the expiry checker and the connect button. Status callbacks from
 * VpnManager drive the button text, pause pinging while connected and resume it once stopped.
 * Subclasses supply the mode list, which initView reads at indices 0 and 1.
 */
package com.dranetor.kancn.unlock

import android.graphics.Color
import android.util.Log
import android.view.View
import com.dranetor.fifa.DelayProfile
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.ProfileAdapter
import com.dranetor.fifa.databinding.FragmentUnlockBinding
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.intefaces.OnVpnListener
import com.dranetor.fifa.utils.BatteryUtil
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.NetUtils
import com.dranetor.fifa.utils.OverDateUtil
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.kancn.BaseFragment
import com.dranetor.kancn.R
import com.google.gson.Gson
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseVpnFragment : BaseFragment<FragmentUnlockBinding>() {
    /**
     * Created once, in the first afterRequestData call, so it is null until a login fetch
     * succeeds; every use goes through a safe call.
     */
    var kancnLineDialog: KancnLineDialog? = null

    /**
     * Rebuilt on every afterRequestData call; its over-date handler stops the service only when
     * the current state can be stopped.
     */
    var overDateChecker: OverDateUtil? = null

    /**
     * Ping callbacks and the dialog's notifyItemChanged address lines by position in this list, so
     * it must stay in step with what the dialog shows.
     */
    var curLines = ArrayList<DelayProfile>()

    /**
     * Last status received from VpnManager; canStop decides whether the connect button stops or
     * starts.
     */
    var state = BaseService.State.Idle

    /**
     * Cleared for 5 seconds after each Stopped status, and during that window startOpen skips the
     * battery permission check.
     */
    var canCheckBattery = true

    /**
     * Assigning redraws the mode UI through initMode; changeMode also calls initMode itself, so
     * the UI is redrawn twice there.
     */
    var curMode: Int = 0
        set(value) {
            field = value
            initMode()
        }

    abstract fun getModeList(): List<KanCnMode>
    /**
     * 初始化模式按钮
     */
    fun initMode() {
        // A curMode outside the list's range throws here.
        val mode = getModeList()[curMode]
        binding.tvModeName.setText(mode.name)
        // The icon must be non-null or the !! throws.
        binding.imgMode.setBackgroundResource(mode.icon!!)
        binding.tvModeLabel.text = mode.label

        // The listener captures this mode object, so it is set again on every call to keep the
        // detail dialog in step with curMode.
        binding.llMode.setOnClickListener {
            KanCnModeDetailDialog.show(requireActivity(), mode)
        }

        // Mode 0 takes the first color scheme, and any other value takes the else branch, with the
        // two buttons trading background and text colors.
        if (curMode == 0) {
            binding.tvModeApps.delegate.setBackgroundColor(0)
            binding.tvModeSpeed.delegate.setBackgroundColor(Color.parseColor("#050544"))
            binding.tvModeApps.setTextColor(Color.parseColor("#1A026C"))
            binding.tvModeSpeed.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            binding.tvModeApps.delegate.setBackgroundColor(Color.parseColor("#050544"))
            binding.tvModeSpeed.delegate.setBackgroundColor(0)
            binding.tvModeApps.setTextColor(Color.parseColor("#FFFFFF"))
            binding.tvModeSpeed.setTextColor(Color.parseColor("#1A026C"))
        }
    }

    /**
     * 更改模式
     */
    private fun changeMode(mode: Int) {
        // Picking the mode already in use sends no request.
        if (mode == curMode) return
        // The new mode is passed explicitly because curMode changes only after a successful
        // response, so a failed fetch leaves the old mode and its UI in place.
        getLine(true, mode = mode, onFinishListener = object : ApiService.OnFinishListener<List<JsonResp>>() {
            override fun onResp(t: List<JsonResp>) {
                curMode = mode
                initMode()
            }

            override fun onFinish() {
                super.onFinish()
            }
        })
    }

    override fun initView() {
        initMode()
        binding.tvModeApps.text = getModeList()[0].name
        binding.tvModeApps.setOnClickListener { changeMode(0) }

        binding.tvModeSpeed.text = getModeList()[1].name
        binding.tvModeSpeed.setOnClickListener { changeMode(1) }

        // LoginEvent is sticky, so a login posted before this point is delivered as soon as
        // registration happens.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Stops the repeating fastest-line check so it no longer touches this fragment.
        fastestLineTimer?.dispose()
    }

    var curDelayProfile: DelayProfile? = null
        set(value) {
            // The setter refreshes the line label, so selecting a line, by hand or by the
            // fastest-line check, updates the text at once.
            field = value
            initLine()
        }

    /**
     * Holds only the repeating 5-second subscription; startFastestLineTimer disposes the old one
     * before replacing it.
     */
    var fastestLineTimer: Disposable? = null

    /**
     * 线路数据获取后初始化线路弹窗和连接按钮
     */
    private fun afterRequestData() {
        if (kancnLineDialog == null) {
            // Built with the list as it stands now; later fetches hand new lists over through
            // changeData.
            kancnLineDialog = KancnLineDialog(this@BaseVpnFragment, curLines)

        }
        binding.llLine.setOnClickListener {
            // The popup is anchored to the tapped row and sized to its measured width.
            XPopup.Builder(requireActivity()).atView(it).hasShadowBg(false).popupAnimation(PopupAnimation.NoAnimation)
                .hasNavigationBar(false).isViewMode(true).popupWidth(binding.llLine.measuredWidth).asCustom(kancnLineDialog)
                .show()
        }
        overDateChecker = OverDateUtil(requireActivity(), object : OverDateUtil.OnCheckOverDateHandler() {
            override fun onOverDate() {
                if (state.canStop) {
                    Core.stopService()
                }
            }
        })
        binding.rlConnect.setOnClickListener {
            if (state.canStop) {
                Core.stopService()
            } else {
                startOpen()
            }
        }
    }

    /**
     * 启动连接
     */
    fun startOpen() {
        // When permission is missing, the request is shown and connecting stops here, so the user
        // has to tap again.
        if (canCheckBattery) {
            if (!BatteryUtil.hasBatteryPermission(requireActivity())) {
                BatteryUtil.requestBatteryPermission(requireActivity())
                return
            }
        }
        kancnLineDialog?.dismiss()
        // With no line selected yet, a toast asks the user to wait and nothing starts.
        val profile = curDelayProfile?.profile ?: kotlin.run {
            ToastUtil.toast("请等待加载完成")
            return
        }
        // The chosen profile id is stored before startVpn so the service starts with this line.
        DataStore.profileId = profile.id
        // The button stays disabled until initBtn sees Connected or Stopped, or until onFail
        // re-enables it.
        binding.rlConnect.isEnabled = false
        // Pinging pauses while connecting; onFail restarts it.
        stopPing()
        MainActivity.startVpn(requireActivity(), object : OnVpnListener {
            override fun onFail() {
                binding.rlConnect.isEnabled = true
                startPing()
            }

            override fun onSuccess() {

            }
        })
    }

    private fun initBtn(state: BaseService.State) {
        when (state) {
            BaseService.State.Connected -> {
                // For Connected, the text and indicator are set only after checkIp confirms the
                // connection.
                checkIp()
            }
            BaseService.State.Idle, BaseService.State.Stopped -> {
                binding.tvConnect.text = "点击连接"
                setCloseColor()
            }
            BaseService.State.Connecting -> {
                binding.tvConnect.text = "正在连接"
                setCloseColor()
            }
            BaseService.State.Stopping -> {
                setOpenColor()
                binding.tvConnect.text = "正在关闭"
            }
            else -> {}
        }

        // Connecting, Stopping and Idle leave the enabled flag as it is.
        if ((state == BaseService.State.Connected || state == BaseService.State.Stopped)) {
            binding.rlConnect.isEnabled = true
        }
    }

    private fun checkIp() {
        ApiService.getInstance(requireActivity())?.checkIp(object : ApiService.OnFinishListener<Boolean>(true) {
            override fun onResp(t: Boolean) {
                // A false result is handled like a failure, with a Throwable whose message is the
                // text false.
                if (t) {
                    ConfirmDialog.showConfirmDialog(requireActivity(), "已连接国内网络\n国内应用已可用", object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm(dialog: ConfirmDialog) {
                            dialog.dismiss()
                        }
                    })

                    binding.tvConnect.text = "点击关闭"
                    setOpenColor()
                    // The expiry check starts only after the IP check passes; the Stopped status
                    // handler stops it.
                    overDateChecker?.checkIsOverDate()
                } else {
                    showLineInvalidDialog(Throwable(t.toString()))
                }
            }

            override fun onFail(t: Throwable) {
                showLineInvalidDialog(t)
            }
        })
    }

    /**
     * 提示线路无法连接
     */
    private fun showLineInvalidDialog(t: Throwable) {
        // The service is stopped before the dialog so a failed line is not left running.
        if (state.canStop) {
            Core.stopService()
        }
        ConfirmDialog.showConfirmDialog(requireActivity(), "当前线路不可用\n请重新选择线路${ErrorInfoManager.transfer(t)}", object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm(dialog: ConfirmDialog) {
                dialog.dismiss()
            }
        })
    }

    private fun setOpenColor() {
        binding.imgConnected.visibility = View.VISIBLE
    }

    private fun setCloseColor() {
        binding.imgConnected.visibility = View.GONE
    }

    fun startPing() {
        // Results are written into curLines by position, and a failure stores -1, which the
        // fastest-line check then skips.
        NetUtils.ping(curLines, object : NetUtils.OnPingListener() {
            override fun success(position: Int, ms: Long) {
                curLines[position].delay = ms

                // Outside free mode the line was picked by hand, so only its own delay is copied
                // to the label; in free mode the fastest-line check picks the line instead.
                if (kancnLineDialog?.isInFreeMode == false) {
                    if (curLines[position].profile?.id == curDelayProfile?.profile?.id) {
                        curDelayProfile?.delay = ms
                        initLine()
                    }
                }
                kancnLineDialog?.notifyItemChanged(position)
            }

            override fun fail(position: Int, e: Throwable) {
                curLines[position].delay = -1
                kancnLineDialog?.notifyItemChanged(position)
            }
        })
        // Every startPing restarts the fastest-line timer.
        startFastestLineTimer()
    }

    fun stopPing() {
        NetUtils.clearPing()
        // The fastest-line timer is disposed here only when the dialog is in free mode.
        if (kancnLineDialog?.isInFreeMode == true) {
            fastestLineTimer?.dispose()
        }
    }

    fun startFastestLineTimer() {
        fastestLineTimer?.dispose()
        // The interval first fires after 5 seconds and then every 5 seconds, so a one-shot
        // 2-second timer gives an earlier first result.
        fastestLineTimer = Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onFastestLineChange(this@BaseVpnFragment) }, {
                it.printStackTrace()
            })
        Observable.timer(2, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onFastestLineChange(this@BaseVpnFragment) }, {
                it.printStackTrace()
            })
    }

    /**
     * For delays 120, -1 and 45, the filter keeps 120 and 45, sorting puts 45 first, and that line
     * becomes the dialog's fastest line and, in free mode, the selection. An empty list or one
     * where every delay is -1 changes nothing.
     */
    private fun onFastestLineChange(fragment: BaseVpnFragment) {
        fragment.curLines.filter {
            it.delay != -1L
        }.sortedBy {
            it.delay
        }.firstOrNull()?.let { profile ->
            fragment.kancnLineDialog?.curFastestLine = profile
            if (fragment.kancnLineDialog?.isInFreeMode == true) {
                fragment.curDelayProfile = profile
            }
        }
    }

    private fun initLine() {
        // Before any line is selected, the Kotlin template prints null as the name.
        binding.tvLine.text = "${curDelayProfile?.profile?.name}:${ProfileAdapter.getDelayStr(curDelayProfile?.delay)}"
    }


    /**
     * 登录后获取线路
     */
    @Subscribe(sticky = true)
    fun onLoginEvent(event: LoginEvent) {
        Log.e("onLoginEvent", "onLoginEvent")
        // Events without a login fetch nothing.
        if (event.isLogin) {
            getLine(true, object : ApiService.OnFinishListener<List<JsonResp>>() {
                override fun onResp(t: List<JsonResp>) {
                    // Runs after each successful login fetch, rebinding the listeners and
                    // rebuilding overDateChecker, while the dialog is kept.
                    afterRequestData()
                }
            })
        }
    }

    fun getLine(showDlg: Boolean, onFinishListener: ApiService.OnFinishListener<List<JsonResp>>?, mode: Int = curMode) {
        val handler = object : ApiService.OnFinishListener<List<JsonResp>>(showDlg) {
            override fun onResp(data: List<JsonResp>) {
                // Pending pings are cleared before curLines is replaced, because ping callbacks
                // index into it by position.
                NetUtils.clearPing()
                // The response is serialized back to JSON bytes so ProfileManager can read it as a
                // stream.
                val json = Gson().toJson(data).toByteArray();
                ProfileManager.createProfilesFromJson(sequenceOf(ByteArrayInputStream(json)), true)
                // The list is rebuilt from every stored profile, not only from the lines in this
                // response.
                curLines = ProfileManager.getAllProfiles()!!.map {
                    DelayProfile().apply {
                        profile = it
                    }
                } as ArrayList<DelayProfile>
                kancnLineDialog?.changeData(curLines)
                // A fresh list always puts the dialog back into free mode, where the fastest line
                // is followed.
                kancnLineDialog?.isInFreeMode = true

                // While the VPN can be stopped, pinging stays paused; the Stopped status resumes
                // it later.
                if (!state.canStop) {
                    startPing()
                }
                onFinishListener?.onResp(data)
            }

            override fun onFail(t: Throwable) {
                onFinishListener?.onFail(t)
            }

            override fun onFinish() {
                super.onFinish()
                onFinishListener?.onFinish()
            }
        }

        // Any other mode sends no request, and onFinishListener is never called.
        when (mode) {
            0 -> ApiService.getInstance(requireActivity())?.getJsonChoose(handler)
            1 -> ApiService.getInstance(requireActivity())?.getJsonGlobal(handler)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.e("setUserVisibleHint", isVisibleToUser.toString())
        // Each visibility change sets a new status listener on VpnManager.
        VpnManager.getInstance().setOnStatusChangeListener(object : VpnManager.OnStatusChangeListener {
            override fun onStatusChanged(s: BaseService.State, msg: String) {
                Log.e("state", s.toString())
                initBtn(s)
                when (s) {
                    BaseService.State.Connected -> {
                        stopPing()
                    }
                    BaseService.State.Stopped -> {
                        canCheckBattery = false
                        Observable.timer(5, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                canCheckBattery = true
                            }
                        overDateChecker?.stop()
                        startPing()
                    }
                    else -> {}
                }
                // state is updated only after the UI and ping handling for this status have run.
                state = s
            }

            override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
                Log.e("onTrafficUpdated", stats.toString())
                // The flow label shows cumulative rxTotal, and the speed label shows txRate per
                // second.
                binding.tvFlow.text = transferFlow(stats.rxTotal)
                binding.tvSpeed.text = "${transferFlow(stats.txRate)}/s"
            }

            // Integer division truncates, so 1536 gives 1KB and 5,000,000 gives 4MB, since
            // 5,000,000 / 1024 is 4882 and 4882 / 1024 is 4.
            fun transferFlow(d: Long): String {
                return when {
                    d < 1024L -> {
                        "${d}B"
                    }
                    d < 1024L * 1024 -> {
                        "${d / 1024}KB"
                    }
                    else -> {
                        "${d / 1024 / 1024}MB"
                    }
                }
            }
        })
    }


    override fun getLayoutId(): Int = R.layout.fragment_unlock
}
