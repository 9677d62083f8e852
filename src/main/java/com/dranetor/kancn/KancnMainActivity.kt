/*
 * Hosts four tab fragments in one content frame and switches between them with hide/show
 * transactions driven by a bottom radio group. onCreate places the frame below the status bar,
 * builds or restores the fragments, registers a login listener and shows an ad. The fragments list
 * and curPosition are the shared state. changeFragment reads curPosition as the page to hide and
 * then updates it, and onSaveInstanceState saves it so a recreated activity reopens the same page.
 * The first two tabs refuse to switch while the VPN is connecting or connected.
 */
package com.dranetor.kancn

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.HomeUtil
import com.dranetor.fifa.utils.UserManager
import com.dranetor.kancn.unlock.SpeedFragment
import com.dranetor.kancn.unlock.UnLockFragment
import com.gyf.barlibrary.ImmersionBar
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService

public class KancnMainActivity : AppCompatActivity() {
    /**
     * Kept in tab order, matching FRAGMENT_TAG. The click handlers assume rlBottom's children sit
     * in this same order.
     */
    var fragments = arrayListOf<BaseFragment<*>>()
    /**
     * Tags given to fragments when they are added, so that after recreation the FragmentManager's
     * copies can be found again by tag.
     */
    val FRAGMENT_TAG = arrayListOf("unlock", "speed", "buy", "my")
    /**
     * Index of the visible page. Because it starts at 0, the first changeFragment call targets the
     * same fragment it would hide, so it only adds or shows it.
     */
    private var curPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        setContentView(R.layout.activity_main_kancn)
        ImmersionBar.with(this).statusBarDarkFont(getString(R.string.status_dark_font).toBoolean())
            .navigationBarEnable(false).init()
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        // The cast requires the content frame's parent to be a RelativeLayout. The top margin
        // makes the content start below the status bar height.
        val layoutParams = findViewById<FrameLayout>(R.id.content).layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = statusBarHeight
        initViewAndListener(savedInstanceState)
        MainActivity.register(this, object : MainActivity.OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                super.onLogin(androidId, resp)

            }
        }, true)
        UserManager.showAd(this)
    }

    /**
     * Returns false and shows a dialog while the VPN is connecting or connected, and true
     * otherwise.
     */
    private fun checkVpn(): Boolean {
        if (VpnManager.getInstance().state == BaseService.State.Connecting
            || VpnManager.getInstance().state == BaseService.State.Connected
        ) {
            ConfirmDialog.showConfirmDialog(this, "请先断开连接后切换选项卡",
                object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm(dialog: ConfirmDialog) {
                        dialog.dismiss()
                    }
                })
            return false
        }
        return true
    }

    /**
     * A fresh start uses the new instances. After recreation, any fragment the FragmentManager
     * restored under its tag replaces the new one. For example, if only "unlock" and "my" had been
     * added before, entries 0 and 3 come from the manager and 1 and 2 stay new.
     */
    private fun initViewAndListener(savedInstanceState: Bundle?) {
        val unlock = UnLockFragment()
        val speed = SpeedFragment()
        val buy = BuyFragment()
        val my = MyFragment()
        fragments.add(unlock)
        fragments.add(speed)
        fragments.add(buy)
        fragments.add(my)
        var nowPosition = 0
        savedInstanceState?.let {
            val restoredFragments: ArrayList<BaseFragment<*>> = arrayListOf()
            FRAGMENT_TAG.forEachIndexed { index, tabTag ->
                val fragmentByTag = supportFragmentManager.findFragmentByTag(tabTag)
                if (fragmentByTag == null) {
                    restoredFragments.add(fragments[index])
                } else {
                    restoredFragments.add(fragmentByTag as BaseFragment<*>)
                }
            }
            fragments = restoredFragments
            // Falls back to the first page when the bundle holds no saved page.
            nowPosition = savedInstanceState.getInt("nowSelectedPage", 0)
        }
        changeFragment(nowPosition);
        val radioUnLock = findViewById<RadioButton>(R.id.radioUnLock)
        val radioSpeed = findViewById<RadioButton>(R.id.radioSpeed)
        val radioBuy = findViewById<RadioButton>(R.id.radioBuy)
        val radioMy = findViewById<RadioButton>(R.id.radioMy)
        val rlBottom = findViewById<RadioGroup>(R.id.rlBottom)

        radioUnLock.setOnClickListener {
            if (checkVpn()) {
                changeFragment(0)
            } else {
                // The tap has already checked the tapped button. Checking the current page's
                // button moves the group's selection back to match the page still shown.
                val childAt = rlBottom.getChildAt(curPosition) as RadioButton
                childAt.isChecked = true
            }
        }
        radioSpeed.setOnClickListener {
            if (checkVpn()) {
                changeFragment(1)
            } else {
                val childAt = rlBottom.getChildAt(curPosition) as RadioButton
                childAt.isChecked = true
            }
        }
        // The buy and my tabs switch without the VPN check.
        radioBuy.setOnClickListener {
            changeFragment(2)
        }
        radioMy.setOnClickListener {
            changeFragment(3)
        }
        // This only sets the radio state and does not call changeFragment. The page itself was
        // chosen above from nowPosition.
        radioUnLock.isChecked = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("nowSelectedPage", curPosition)
    }

    /**
     * Builds one transaction. It hides the current fragment unless that is the target, then shows
     * the target if it is already added or adds it under its tag. For example, going from 0 to 2
     * with buy never added hides unlock, adds buy with tag "buy", and sets curPosition to 2.
     */
    private fun changeFragment(index: Int) {
        Log.e("changeFragment", "changeFragment:${index}")
        val nextFragment = fragments.get(index)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val nowFragment = fragments.get(curPosition)
        if (nowFragment != nextFragment) {
            fragmentTransaction.hide(nowFragment)
            // Cleared here and set true below, so a switched-to fragment goes from false to true.
            nextFragment.userVisibleHint = false
        }
        if (nextFragment.isAdded) {
            fragmentTransaction.show(nextFragment)
        } else {
            fragmentTransaction.add(R.id.content, nextFragment, FRAGMENT_TAG[index])
        }
        nextFragment.userVisibleHint = true
        curPosition = index
        // Lets the switch go ahead even after state has been saved, in which case the change is
        // not kept if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // VpnManager receives every result, whatever its request code.
        VpnManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The visible fragment can consume back first. Otherwise HomeUtil.goHome is called rather than
     * the default back handling.
     */
    override fun onBackPressed() {
        val fragment = fragments[curPosition]
        if (fragment.onBackPressed()) {
            return
        } else {
            HomeUtil.goHome(this)
        }
    }
}
