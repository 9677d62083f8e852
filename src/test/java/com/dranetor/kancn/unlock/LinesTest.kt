/*
 * Tests the unlock fragment's lines, modes and connect button against ApiServer, whose data marks
 * which lines accept VpnManager's TCP connect. A delay is positive after a reply and negative
 * after a timeout, and the fastest reply is shown as name:delayms. Tests that stop the server
 * start it again in finally so that later tests find it serving.
 */
package com.dranetor.kancn.unlock

import android.app.Activity
import android.graphics.Color
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.fifa.utils.UserManager
import com.dranetor.kancn.AppTest
import com.dranetor.kancn.LineView
import com.dranetor.kancn.R
import com.dranetor.kancn.waitFor
import com.flyco.roundview.RoundRelativeLayout
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.preference.DataStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import server.ApiServer

@RunWith(RobolectricTestRunner::class)
class LinesTest : AppTest() {
    private val ui get() = unlock.binding
    private val chosen = Color.parseColor("#00E0FF")

    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString()

    /**
     * Connects through the line shown, with the account paid until paidFor ms from now.
     */
    private fun connectPaid(paidFor: Long = 60_000) {
        launchWithLine()
        // Accounts start unpaid; markPaid takes an absolute time, so this pays the login's cs_id
        // until paidFor ms from now.
        server.markPaid(UserManager.getLoginInfo()!!.cs_id, System.currentTimeMillis() + paidFor)
        exemptFromBatteryOptimisation()
        connect(unlock)
        assertEquals("正在连接", ui.tvConnect.text)
        // The label changes only when VpnManager posts Connected after its TCP connect, hence the
        // wait.
        assertTrue(waitFor { ui.tvConnect.text == "点击关闭" })
    }

    @Test
    fun fetchesAndPingsTheLinesAndShowsTheFastest() {
        launch()
        assertTrue(waitFor(3500) { unlock.curDelayProfile != null })
        val fastest = unlock.curLines.filter { it.delay > 0 }.minBy { it.delay }
        assertEquals("${fastest.profile!!.name}:${fastest.delay}ms", ui.tvLine.text)
        // coerceIn keeps only each delay's sign, so a 37 ms reply gives 1 and a timeout gives -1:
        // two lines answer, one times out and none stays at 0.
        assertEquals(listOf(1L, 1L, -1L), unlock.curLines.map { it.delay.coerceIn(-1, 1) })
        assertEquals("全应用解锁", ui.tvModeName.text)
        assertEquals("查看全应用解锁详情", ui.tvModeLabel.text)
        assertTrue(ui.imgMode.background != null)
        val closed = unlock
        launch()
        // After a second launch the earlier fragment's timer must be disposed.
        assertTrue(closed.fastestLineTimer!!.isDisposed)
    }

    @Test
    fun modeChangesOnlyWhenItsLinesArrive() {
        launchWithLine()
        click(ui.tvModeSpeed)
        assertTrue(waitFor { ui.tvModeName.text == "分应用解锁" })
        // The name changes only once /lines answers with that mode's array; this is mode 1, as
        // curMode shows below.
        assertEquals(listOf("杭州 11", "深圳 12"), unlock.curLines.map { it.profile!!.name })
        assertEquals(0, ui.tvModeSpeed.delegate.backgroundColor)
        assertEquals(Color.parseColor("#050544"), ui.tvModeApps.delegate.backgroundColor)
        server.stop()
        try {
            click(ui.tvModeApps)
            // With the server down the request fails with a toast, and curMode and the name stay
            // as they were, since a mode moves only together with its lines.
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "请求失败\n无法连接服务器" })
            assertEquals(1, unlock.curMode)
            assertEquals("分应用解锁", ui.tvModeName.text)
        } finally {
            startServer()
        }
    }

    @Test
    fun modeDetailShowsAndCloses() {
        launch()
        click(ui.llMode)
        assertEquals("全应用解锁", activity.findViewById<TextView>(R.id.tvLabel).text)
        assertEquals(unlock.getModeList()[0].detail, activity.findViewById<TextView>(R.id.tvDetail).text)
        click(activity.findViewById(R.id.tvSure))
        assertNull(activity.findViewById(R.id.tvLabel))
    }

    @Test
    fun linePopupChoosesARowOrTheFastest() {
        launchWithLine()
        exemptFromBatteryOptimisation()
        val fastest = unlock.curDelayProfile!!
        click(ui.llLine)
        val list = activity.findViewById<RecyclerView>(R.id.listKancnLines)
        // All three lines are listed, the timed-out one too, and the fastest is pinned in
        // viewFasterLine.
        assertTrue(waitFor { list.childCount == 3 })
        val rows = (0 until 3).map { list.getChildAt(it) as RoundRelativeLayout }
        fun name(row: RoundRelativeLayout) = row.findViewById<TextView>(R.id.tvProfile).text
        val fasterLine = activity.findViewById<LineView>(R.id.viewFasterLine)
        assertEquals(fastest.profile!!.name, fasterLine.findViewById<TextView>(R.id.tvProfile).text)
        assertEquals(chosen, fasterLine.findViewById<RoundRelativeLayout>(R.id.rlRoot).delegate.backgroundColor)
        assertEquals("超时", rows.single { name(it) == "广州 03" }.findViewById<TextView>(R.id.tvDelay).text)
        click(rows.single { name(it) == "广州 03" })
        // The timed-out row, labelled 超时, cannot be chosen: the popup stays in free mode, which
        // follows the fastest line.
        assertTrue(unlock.kancnLineDialog!!.isInFreeMode)
        val other = rows.single { name(it) != "广州 03" && name(it) != fastest.profile!!.name }
        // A row that answered ends free mode, becomes the current line with its id in DataStore,
        // closes the popup and starts a connect that asks for VPN permission.
        other.performClick()
        assertFalse(unlock.kancnLineDialog!!.isInFreeMode)
        assertEquals(name(other), unlock.curDelayProfile!!.profile!!.name)
        assertEquals(DataStore.profileId, unlock.curDelayProfile!!.profile!!.id)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertNull(activity.findViewById(R.id.listKancnLines))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        click(ui.llLine)
        assertEquals(chosen, other.delegate.backgroundColor)
        // fasterLine restores free mode and the fastest line's id, and again starts a connect.
        click(fasterLine)
        assertTrue(unlock.kancnLineDialog!!.isInFreeMode)
        assertEquals(fastest.profile!!.id, DataStore.profileId)
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
    }

    @Test
    fun connectWaitsForALineThenAsksBatteryAndVpnAndChecksTheNetwork() {
        launch()
        // The button is live before the lines arrive, so this tap only gets the please-wait toast.
        assertTrue(waitFor { ui.rlConnect.hasOnClickListeners() })
        exemptFromBatteryOptimisation()
        click(ui.rlConnect)
        assertEquals("请等待加载完成", ShadowToast.getTextOfLatestToast())
        assertTrue(waitFor { unlock.curDelayProfile != null })
        exemptFromBatteryOptimisation(false)
        click(ui.rlConnect)
        // Without the waiver the tap opens the system screen for granting it and starts no VPN.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(vpn.canStop)
        connectPaid()
        // The network check passes because the app calls from loopback, which falls inside a range
        // that the default data counts as domestic.
        assertEquals("已连接国内网络\n国内应用已可用", dialogText())
        assertTrue(ui.imgConnected.isShown)
        assertEquals(BaseService.State.Connected, vpn)
    }

    @Test
    fun aForeignNetworkStopsTheConnection() {
        server.stop()
        startServer(File(ApiServer.DATA).readText().replace("127.0.0.0/8", "198.51.100.0/24"))
        try {
            launchWithLine()
            exemptFromBatteryOptimisation()
            connect(unlock)
            assertTrue(waitFor { vpn == BaseService.State.Stopped })
            assertTrue(dialogText().startsWith("当前线路不可用\n请重新选择线路\n"))
            assertEquals("点击连接", ui.tvConnect.text)
        } finally {
            server.stop()
            startServer()
        }
    }

    @Test
    fun disconnectSkipsTheBatteryCheckForAWhileAndPingsAgain() {
        connectPaid()
        unlock.curLines.forEach { it.delay = 0 }
        ui.rlConnect.performClick()
        assertEquals("正在关闭", ui.tvConnect.text)
        assertTrue(waitFor { ui.tvConnect.text == "点击连接" })
        assertFalse(ui.imgConnected.isShown)
        assertTrue(waitFor { unlock.curLines.none { it.delay == 0L } })
        exemptFromBatteryOptimisation(false)
        // Just after a disconnect the battery check is skipped: even without the waiver the tap
        // goes to the VPN permission, until canCheckBattery comes back.
        click(ui.rlConnect)
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
        assertTrue(waitFor(6000) { unlock.canCheckBattery })
    }

    @Test
    fun trafficShowsInBytesKilobytesAndMegabytes() {
        // VpnManager takes its traffic baseline at Connected, so totals count from these zeros.
        ShadowTrafficStats.setTotalRxBytes(0)
        ShadowTrafficStats.setTotalTxBytes(0)
        connectPaid()
        ShadowTrafficStats.setTotalRxBytes(500)
        ShadowTrafficStats.setTotalTxBytes(1536)
        // One tick later 1536 bytes have gone out and 500 have come in: the flow shows 500B and
        // the rate 1KB/s, with the half kilobyte dropped; the next tick adds nothing, so the rate
        // shows 0B/s.
        assertTrue(waitFor { ui.tvFlow.text == "500B" && ui.tvSpeed.text == "1KB/s" })
        assertTrue(waitFor { ui.tvFlow.text == "500B" && ui.tvSpeed.text == "0B/s" })
        ShadowTrafficStats.setTotalTxBytes(1536 + 5 * 1024 * 1024 + 1)
        assertTrue(waitFor { ui.tvSpeed.text == "5MB/s" })
    }

    @Test
    fun theConnectionEndsWhenThePaidTimeRunsOut() {
        // Paid for 2500 ms: the VPN must stay Connected through the first second, then stop within
        // four more seconds and show the plan-expired dialog.
        connectPaid(2500)
        assertFalse(waitFor(1000) { vpn != BaseService.State.Connected })
        assertTrue(waitFor(4000) { vpn == BaseService.State.Stopped })
        assertEquals("您的套餐已到期\n请购买套餐后使用", dialogText())
    }

    @Test
    fun speedTabHasItsOwnModes() {
        launch()
        click(activity.findViewById(R.id.radioSpeed))
        // The speed tab has its own BaseVpnFragment and mode names, and showing it hides the
        // unlock fragment.
        val speed = activity.fragments[1] as BaseVpnFragment
        assertTrue(waitFor { speed.curDelayProfile != null })
        assertEquals(listOf("游戏类加速", "直播类加速"), listOf(speed.binding.tvModeApps.text, speed.binding.tvModeSpeed.text))
        assertEquals("游戏类加速", speed.binding.tvModeName.text)
        assertTrue(speed.isVisible && !unlock.isVisible)
    }
}
