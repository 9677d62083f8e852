/*
 * Turns a failure into a short reason. Branch order matters: both socket exceptions are
 * IOExceptions, so they are tested first. The leading newline puts the reason on its own line.
 */
package com.dranetor.fifa.utils

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

object ErrorInfoManager {
    /**
     * A short line on why a request or check failed, to append to a message.
     */
    fun transfer(t: Throwable): String = "\n" + when (t) {
        is SocketTimeoutException -> "连接超时"
        is ConnectException -> "无法连接服务器"
        is IOException -> "网络错误：${t.message}"
        else -> t.message ?: t.javaClass.simpleName
    }
}
