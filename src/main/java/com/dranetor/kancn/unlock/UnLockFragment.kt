/*
 * Supplies the unlock tab to the shared VPN fragment base: index 1 and two modes, all-app and
 * per-app unlock, each with its own icon.
 */
package com.dranetor.kancn.unlock

import com.dranetor.kancn.R

class UnLockFragment : BaseVpnFragment() {

    override fun getIndex(): Int {
        return 1
    }

    override fun getModeList(): List<KanCnMode> =
            arrayListOf(KanCnMode("全应用解锁",R.mipmap.home_ic_qyyjs,"查看全应用解锁详情", "全部应用都将连接国内网络，谷歌等国外应用将无法使用"),
                    KanCnMode("分应用解锁",R.mipmap.home_ic_sdll,"查看分应用解锁详情", "国内应用都将连接国内网络，谷歌等国外应用将正常使用"))

}
