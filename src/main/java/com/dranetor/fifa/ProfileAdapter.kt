/*
 * Formats a line's ping delay for display: still measuring, timed out, or milliseconds.
 */
package com.dranetor.fifa

object ProfileAdapter {
    fun getDelayStr(delay: Long?): String = when (delay) {
        null, 0L -> "测速中"
        -1L -> "超时"
        else -> "${delay}ms"
    }
}
