/*
 * Checks the main activity's bottom tabs, its back handling and how the VPN permission answer is
 * passed on, by reading which entry of activity.fragments is visible. Entries 0 to 3 belong to the
 * unlock, speed, buy and mine tabs, in the same order as the RadioGroup's buttons. The VPN tests
 * waive battery optimisation before connecting, then read VpnManager's state through vpn.
 */
package com.dranetor.kancn

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.gyf.barlibrary.ImmersionBar
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    private fun tab(id: Int) = activity.findViewById<RadioButton>(id)

    @Test
    fun opensOnUnlockTabBelowStatusBar() {
        launch()
        val tabs = activity.findViewById<RadioGroup>(R.id.rlBottom)
        assertEquals(listOf("解锁", "加速", "购买", "我的"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as RadioButton).text })
        assertTrue(tab(R.id.radioUnLock).isChecked)
        assertTrue(unlock.isVisible)
        assertEquals("全应用解锁", unlock.binding.tvModeName.text)
        // The top margin must equal the status bar height so that content starts below the
        // transparent bar; top > 0 stops a 0 from a missing status bar resource from passing the
        // check.
        val top = (activity.findViewById<FrameLayout>(R.id.content).layoutParams as RelativeLayout.LayoutParams).topMargin
        assertTrue(top > 0)
        assertEquals(ImmersionBar.getStatusBarHeight(activity), top)
    }

    @Test
    fun vpnTabsWaitForDisconnectOthersAlwaysSwitch() {
        launchWithLine()
        exemptFromBatteryOptimisation()
        click(tab(R.id.radioBuy))
        assertTrue(activity.fragments[2].isVisible)
        click(tab(R.id.radioUnLock))
        connect(unlock)
        // VpnManager posts Connected only after its TCP connect finishes on an IO thread, so right
        // after connecting the state is still Connecting, which can stop.
        assertEquals(BaseService.State.Connecting, vpn)
        // While the VPN can stop, a move to the speed tab is refused with a disconnect-first
        // dialog, the unlock tab stays checked and the speed fragment is never added.
        tab(R.id.radioSpeed).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("请先断开连接后切换选项卡", dialog.findViewById<android.widget.TextView>(R.id.tvContent).text)
        assertTrue(tab(R.id.radioUnLock).isChecked)
        assertFalse(activity.fragments[1].isAdded)
        dialog.findViewById<android.view.View>(R.id.tvSure).performClick()
        assertFalse(dialog.isShowing)
        click(tab(R.id.radioMy))
        assertTrue(activity.fragments[3].isVisible)
    }

    @Test
    fun recreatingKeepsTheChosenTab() {
        launch()
        click(tab(R.id.radioMy))
        // The chosen tab must outlive recreate instead of falling back to the unlock tab.
        controller!!.recreate()
        assertTrue(activity.fragments[3].isVisible)
        assertFalse(activity.fragments[0].isVisible)
        assertTrue(tab(R.id.radioMy).isChecked)
    }

    @Test
    fun backGoesHomeUnlessTheFragmentHandlesIt() {
        launch()
        // A back press that no fragment claims starts the home screen instead of finishing the
        // activity.
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
        // A fragment in the shown slot 0 whose onBackPressed returns true takes the back press, so
        // no home intent follows.
        activity.fragments[0] = object : BaseFragment<Any>() {
            override fun getLayoutId() = 0
            override fun initView() {}
            override fun getIndex() = 1
            override fun onBackPressed() = true
        }
        activity.onBackPressed()
        // nextStartedActivity takes each started intent off Robolectric's queue, so null means
        // this back press started nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun vpnPermissionAnswerReachesVpnManager() {
        launchWithLine()
        exemptFromBatteryOptimisation()
        unlock.binding.rlConnect.performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VpnManager.REQUEST_VPN, asked.requestCode)
        assertFalse(vpn.canStop)
        // On a refusal VpnManager.onActivityResult clears pending and calls result(false), so the
        // button is usable again and nothing connects.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertTrue(unlock.binding.rlConnect.isEnabled)
        assertFalse(vpn.canStop)
        connect(unlock)
        assertEquals(BaseService.State.Connecting, vpn)
        assertEquals(DataStore.profileId, unlock.curDelayProfile!!.profile!!.id)
    }
}
