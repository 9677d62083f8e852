/*
 * Supplies the speed-up tab to the shared VPN fragment base: index 2 and two modes, game and
 * live-stream acceleration, which share one icon.
 */
package com.dranetor.kancn.unlock

import com.dranetor.kancn.R

class SpeedFragment : BaseVpnFragment() {

    override fun getIndex(): Int {
        return 2
    }

    override fun getModeList(): List<KanCnMode> {
        val icon = R.mipmap.home_ic_js
        return arrayListOf(KanCnMode("游戏类加速",icon,"查看游戏类加速详情", "游戏应用连接到低延时网络，让游戏流畅不卡无区域限制"),
                KanCnMode("直播类加速",icon,"查看直播类加速详情", "直播应用连接到大带宽网络，让直播流畅不卡无区域限制"))
    }
}
