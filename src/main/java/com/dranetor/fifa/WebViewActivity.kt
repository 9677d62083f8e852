/*
 * Shows one server page in a WebView. The page key and the title arrive as intent extras set by
 * startSelf. getWebUrl then asks the API for the page address using the held account number, and
 * the address is loaded when the answer comes back. The activity registers with AppManager, so
 * logout closes it as well.
 */
package com.dranetor.fifa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.UserManager

/**
 * One of the server's web pages, under a title.
 */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        setContentView(R.layout.activity_webview)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(EXTRA_TITLE)
        findViewById<View>(R.id.rlBack).setOnClickListener { finish() }
        val web = findViewById<WebView>(R.id.web)
        // A WebViewClient keeps followed links inside this WebView instead of handing them to a
        // browser.
        web.webViewClient = WebViewClient()
        // A missing key is sent as an empty one; the loading dialog stays up until the address
        // returns.
        getWebUrl(this, intent.getStringExtra(EXTRA_KEY) ?: "", object : ApiService.OnFinishListener<String?>(true) {
            override fun onResp(t: String?) {
                // A null address leaves the page blank.
                t?.let { web.loadUrl(it) }
            }
        })
    }

    companion object {
        private const val EXTRA_KEY = "key"
        private const val EXTRA_TITLE = "title"

        /**
         * Asks the server for the address of page key for the held account.
         */
        fun getWebUrl(activity: Activity, key: String, listener: ApiService.OnFinishListener<String?>) {
            // Before login, cs_id is null and is sent empty.
            ApiService.getInstance(activity)?.getWebUrl(key, UserManager.getLoginInfo()?.cs_id, listener)
        }

        fun startSelf(activity: Activity, key: String, title: String) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(EXTRA_KEY, key).putExtra(EXTRA_TITLE, title))
        }
    }
}
