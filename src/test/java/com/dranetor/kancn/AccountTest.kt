/*
 * Robolectric tests of the account flow against the local API server. They cover login and its
 * reuse, the My tab's fields and actions, the pages those actions open, logout, the buy page, and
 * recovery when the server is down. Each test launches through AppTest, whose teardown clears the
 * held login and the sticky events.
 */
package com.dranetor.kancn

import android.content.ClipboardManager
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.WebViewActivity
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.bg.BaseService
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Tab fragments are indexed; index 3 must be MyFragment, or the cast throws.
     */
    private val my get() = activity.fragments[3] as MyFragment

    private fun loggedIn(): LoginResp {
        launch()
        // Fails the test if no login arrives within waitFor's 5 s.
        assertTrue(waitFor { UserManager.getLoginInfo() != null })
        return UserManager.getLoginInfo()!!
    }

    private fun tab(id: Int) = click(activity.findViewById<RadioButton>(id))

    @Test
    fun loginHoldsTheAccountAndLaterRegistersAnswerFromIt() {
        val account = loggedIn()
        assertTrue(account.cs_id.isNotEmpty())
        assertTrue(EventBus.getDefault().getStickyEvent(LoginEvent::class.java).isLogin)
        var answered: LoginResp? = null
        // Called with no wait afterwards: answered is set only if register replies from the held
        // login without a request.
        MainActivity.register(activity, object : MainActivity.OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                answered = resp
            }
        }, true)
        assertEquals(account, answered)
    }

    @Test
    fun myTabShowsTheAccountAndItsActions() {
        val account = loggedIn()
        tab(R.id.radioMy)
        assertEquals(account.type, my.binding.tvUserName.text)
        assertEquals("KANCN号：" + account.cs_id, "${my.binding.tvNumberLabel.text}${my.binding.tvNumber.text}")
        click(my.binding.tvCopy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(account.cs_id, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        click(my.binding.llMessage)
        assertEquals("此功能正在开发中", ShadowToast.getTextOfLatestToast())
        click(my.binding.llAbout)
        val about = visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView)
        // Only shown, non-empty texts count, in layout order.
        assertEquals(listOf("KANCN", "版本 1.0", activity.getString(R.string.copyright), activity.getString(R.string.cooperativeOperation)), about)
        // Buy and change-password both open the pay page; account opens the account page.
        for ((item, key, title) in listOf(Triple(my.binding.llBuy, "pay", "购买套餐"), Triple(my.binding.llChangePwd, "pay", "购买套餐"),
            Triple(my.binding.llAccount, "account", "当前套餐"))) {
            click(item)
            // Builds the WebViewActivity from the intent that the click started.
            val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.tvTitle).text)
            val web = shadowOf(page.findViewById<WebView>(R.id.web))
            assertTrue(waitFor { web.lastLoadedUrl != null })
            assertTrue(web.lastLoadedUrl.endsWith("/page/$key?cs_id=${account.cs_id}"))
            page.findViewById<TextView>(R.id.rlBack).performClick()
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun logoutStopsTheConnectionForgetsTheLoginAndClosesTheApp() {
        launchWithLine()
        // Paid a minute ahead, so the expiry check cannot end the session during the test.
        server.markPaid(UserManager.getLoginInfo()!!.cs_id, System.currentTimeMillis() + 60_000)
        exemptFromBatteryOptimisation()
        connect(unlock)
        // The test treats this label as the sign that the connection is up.
        assertTrue(waitFor { unlock.binding.tvConnect.text == "点击关闭" })
        tab(R.id.radioMy)
        my.binding.tvLogout.performClick()
        // Read right after the click, with no wait, so stopping must begin synchronously inside
        // logout.
        assertEquals(BaseService.State.Stopping, vpn)
        assertNull(UserManager.getLoginInfo())
        assertNull(EventBus.getDefault().getStickyEvent(LoginEvent::class.java))
        assertTrue(activity.isFinishing)
        // A fresh launch must log in again, since nothing of the old login remains.
        loggedIn()
    }

    @Test
    fun buyTabLoadsThePayPage() {
        val account = loggedIn()
        tab(R.id.radioBuy)
        val web = shadowOf((activity.fragments[2] as BuyFragment).binding.web)
        assertTrue(waitFor { web.lastLoadedUrl != null })
        assertTrue(web.lastLoadedUrl.endsWith("/page/pay?cs_id=${account.cs_id}"))
    }

    @Test
    fun unreachableServerIsExplainedAndALaterLoginFillsTheMyTab() {
        // With the server stopped, the connect fails with ConnectException, which ErrorInfoManager
        // words as 无法连接服务器.
        server.stop()
        try {
            launch()
            // The latest dialog is taken to be the loading dialog shown by the login.
            val loading = ShadowDialog.getLatestDialog()
            assertTrue(waitFor { !loading.isShowing })
            assertEquals("请求失败\n无法连接服务器", ShadowToast.getTextOfLatestToast())
            assertNull(UserManager.getLoginInfo())
            tab(R.id.radioMy)
            assertEquals("", my.binding.tvUserName.text.toString())
        } finally {
            // Restarted in finally, so the server is back for the rest of this test and the class
            // even if an assertion above fails.
            startServer()
        }
        // The test expects the tab switch to retry the login, which then fills the My tab and
        // loads the lines.
        tab(R.id.radioBuy)
        assertTrue(waitFor { my.binding.tvNumber.text.isNotEmpty() })
        assertEquals(UserManager.getLoginInfo()!!.cs_id, my.binding.tvNumber.text)
        assertTrue(waitFor { unlock.curDelayProfile != null })
    }
}
