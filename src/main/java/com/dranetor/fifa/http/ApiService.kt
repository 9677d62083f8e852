/*
 * Calls the API server over HttpURLConnection and parses each JSON answer with Gson. Every public
 * method builds a path and hands it to request. request can show a loading dialog, runs the call
 * on the io scheduler, and delivers onResp or onFail on the main thread, followed by onFinish.
 * getInstance builds a new service on each call and returns null when given no context.
 */
package com.dranetor.fifa.http

import android.content.Context
import androidx.appcompat.app.AppCompatDialog
import com.dranetor.fifa.R
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.ToastUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Requests to the API server at the string resource base_url. Each answer reaches its listener on the
 * main thread; a listener made with showDlg keeps a loading dialog up until the request ends.
 */
class ApiService private constructor(private val context: Context) {
    /**
     * Paths are appended with no slash, so base_url must end with one.
     */
    private val baseUrl = context.getString(R.string.base_url)

    abstract class OnFinishListener<T>(val showDlg: Boolean = false) {
        abstract fun onResp(t: T)

        /**
         * By default the user sees why the request failed.
         */
        open fun onFail(t: Throwable) {
            ToastUtil.toast("请求失败" + ErrorInfoManager.transfer(t))
        }

        open fun onFinish() {}
    }

    /**
     * Registers the device by its Android id and answers its account.
     */
    fun login(androidId: String, listener: OnFinishListener<LoginResp>) =
        request("login?android_id=${encode(androidId)}", LoginResp::class.java, listener)

    /**
     * The address of the web page key ("pay", "account") for account csId.
     */
    fun getWebUrl(key: String, csId: String?, listener: OnFinishListener<String?>) =
        request("web_url?key=${encode(key)}&cs_id=${encode(csId)}", String::class.java, listener)

    fun getJsonChoose(listener: OnFinishListener<List<JsonResp>>) = request("lines?mode=0", LINES, listener)

    fun getJsonGlobal(listener: OnFinishListener<List<JsonResp>>) = request("lines?mode=1", LINES, listener)

    /**
     * True when the address that the server sees counts as domestic.
     */
    fun checkIp(listener: OnFinishListener<Boolean>) = request("check_ip", Boolean::class.java, listener)

    private fun <T> request(path: String, type: Type, listener: OnFinishListener<T>) {
        // Built and shown on the calling thread, so a request with showDlg must start on the main
        // thread; setCancelable(false) keeps the user from closing it.
        val loading = if (listener.showDlg) AppCompatDialog(context).apply {
            setContentView(R.layout.dialog_loading)
            setCancelable(false)
            show()
        } else null
        Single.fromCallable<T> {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            try {
                // Any status other than 200 becomes an IOException; for example, 404 ends up in
                // the toast as 网络错误：HTTP 404 through ErrorInfoManager.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                // Gson parses the body into type; an empty body gives null, which Single rejects
                // as an error, so onFail runs.
                connection.inputStream.reader().use { Gson().fromJson<T>(it, type) }
            } finally {
                // Disconnects whether the status check, the read or the parse failed.
                connection.disconnect()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs after onResp or onFail returns, so on either path the dialog
                // closes and onFinish fires last.
                loading?.dismiss()
                listener.onFinish()
            }
            .subscribe({ listener.onResp(it) }, { listener.onFail(it) })
    }

    /**
     * Null encodes as empty, so a missing cs_id still sends cs_id=.
     */
    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    companion object {
        // A TypeToken keeps the JsonResp element type, which a plain List class would lose to
        // erasure.
        private val LINES = object : TypeToken<List<JsonResp>>() {}.type

        fun getInstance(context: Context?): ApiService? = context?.let { ApiService(it) }
    }
}
