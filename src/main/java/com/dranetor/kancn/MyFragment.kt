/*
 * Fills the account page from the stored login info and wires its rows to web pages, the
 * clipboard, an about dialog and toasts. initView registers with EventBus before filling the page,
 * and onLoginEvent refills it after each login until onDestroy unregisters. Logout is handed to
 * MainActivity.
 */
package com.dranetor.kancn

import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.WebViewActivity
import com.dranetor.fifa.databinding.FragmentMyBinding
import com.dranetor.fifa.dialog.AboutDialog
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.utils.ClipboardUtil
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.fifa.utils.UserManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MyFragment : BaseFragment<FragmentMyBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }

    override fun initView() {
        // Registered here and unregistered in onDestroy, so onLoginEvent receives login events for
        // the fragment's lifetime.
        EventBus.getDefault().register(this)
        binding.tvLogout.setOnClickListener { MainActivity.logout(requireActivity()) }
        initUser()
    }

    /**
     * With no stored login info nothing is set and no row listeners are attached. Each call
     * replaces the listeners with ones bound to the latest info.
     */
    private fun initUser() {
        val loginInfo = UserManager.getLoginInfo()
        loginInfo?.let { resp ->
            binding.tvUserName.text = resp.type
            binding.tvNumber.text = resp.cs_id
            binding.tvCopy.setOnClickListener {
                // Copies the cs_id captured from the info read in this call.
                ClipboardUtil.copy(requireActivity(), resp.cs_id)
                ToastUtil.toast("复制成功")
            }
            binding.llBuy.setOnClickListener {
                WebViewActivity.startSelf(requireActivity(), "pay", "购买套餐")
            }

            binding.llAccount.setOnClickListener {
                WebViewActivity.startSelf(requireActivity(), "account", "当前套餐")
            }

            binding.llAbout.setOnClickListener {
                AboutDialog.showDialog(requireActivity())
            }

            binding.llChangePwd.setOnClickListener {
                WebViewActivity.startSelf(requireActivity(), "pay", "购买套餐")
            }
            binding.llMessage.setOnClickListener {
                ToastUtil.toast("此功能正在开发中")
            }
            binding.tvNumberLabel.text = "KANCN号："
        }
    }

    override fun getIndex(): Int {
        return 4
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onLoginEvent(event: LoginEvent) {
        // Events with isLogin false leave the page as it is.
        if (event.isLogin) {
            initUser()
        }
    }
}
