/*
 * Shows the purchase page in this fragment's web view once a login result arrives. initView
 * registers a login listener with MainActivity, and each login then requests the "pay" address
 * through WebViewActivity.getWebUrl and loads it.
 */
package com.dranetor.kancn

import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.WebViewActivity
import com.dranetor.fifa.databinding.FragmentBuyBinding
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.LoginResp

class BuyFragment : BaseFragment<FragmentBuyBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_buy
    }

    override fun initView() {
        MainActivity.register(requireActivity(), object : MainActivity.OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                super.onLogin(androidId, resp)
                WebViewActivity.getWebUrl(requireActivity(), "pay", object :
                    ApiService.OnFinishListener<String?>(true) {
                        override fun onResp(t: String?) {
                            // A null result leaves the web view showing whatever it last loaded.
                            t?.let {
                                binding.web.loadUrl(it)
                            }

                        }
                    })
            }
        }, true)
    }

    override fun getIndex(): Int {
        return 3
    }


}
