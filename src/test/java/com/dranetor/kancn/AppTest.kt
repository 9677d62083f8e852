/*
 * Shared Robolectric harness: one ApiServer per test class, launch and close of KancnMainActivity,
 * and waitFor, which pumps the main looper while background threads finish. Teardown resets the
 * process-wide state that tests share: the VPN service, the held login and the sticky events.
 */
package com.dranetor.kancn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranetor.fifa.utils.UserManager
import com.dranetor.kancn.unlock.BaseVpnFragment
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import java.io.File
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.ApiServer

/**
 * Runs the main looper, with its clock, until done() or the timeout.
 */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    // The timeout is wall-clock time; each round advances the looper clock 20 ms and sleeps 20 ms
    // so io threads progress, so 5000 ms allows at most about 250 rounds.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * The texts that a person sees under view, in order.
 */
fun visibleTexts(view: View): List<String> = when {
    // isShown prunes a hidden view together with its whole subtree.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Launches KancnMainActivity as the launcher does, with the API server stand-in running.
 */
abstract class AppTest {
    var controller: ActivityController<KancnMainActivity>? = null
    /**
     * Throws before launch, while controller is still null.
     */
    val activity: KancnMainActivity get() = controller!!.get()
    val unlock get() = activity.fragments[0] as BaseVpnFragment
    val vpn: BaseService.State get() = VpnManager.getInstance().state

    fun launch(): KancnMainActivity {
        // Closes any earlier activity first, so each launch starts from a fresh one.
        close()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        controller = Robolectric.buildActivity(KancnMainActivity::class.java, intent).setup()
        return activity
    }

    /**
     * Waits for the login and then for the fastest line of fragment.
     */
    fun launchWithLine(fragment: () -> BaseVpnFragment = { unlock }): KancnMainActivity {
        launch()
        // check throws IllegalStateException when no line is picked within 5 s.
        check(waitFor { fragment().curDelayProfile != null })
        return activity
    }

    fun exemptFromBatteryOptimisation(exempt: Boolean = true) {
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, exempt)
    }

    /**
     * Taps connect on fragment and gives the VPN permission that it asks for.
     */
    fun connect(fragment: BaseVpnFragment) {
        fragment.binding.rlConnect.performClick()
        // The connect tap asks for VPN permission with startActivityForResult; replying RESULT_OK
        // to that same intent grants it.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    fun click(view: View) {
        view.performClick()
        // A condition that never holds just lets 200 ms of looper time run.
        waitFor(200) { false }
    }

    private fun close() {
        // Lifecycle steps in order; does nothing when nothing was launched.
        controller?.pause()?.stop()?.destroy()
    }

    @After
    fun closeApp() {
        close()
        Core.stopService()
        // Waits out Stopping, so the next test starts with the service down.
        waitFor { vpn != BaseService.State.Stopping }
        // The login and the sticky events live in process-wide singletons, so they are reset
        // between tests.
        UserManager.setLoginInfo(null)
        EventBus.getDefault().removeAllStickyEvents()
    }

    companion object {
        lateinit var server: ApiServer

        /**
         * The default data is read from ApiServer.DATA; startServer also restarts the server after
         * stop.
         */
        fun startServer(data: String = File(ApiServer.DATA).readText()) {
            server = ApiServer(ApiServer.PORT, data)
        }

        @JvmStatic
        @BeforeClass
        fun serverUp() = startServer()

        @JvmStatic
        @AfterClass
        fun serverDown() = server.stop()
    }
}
