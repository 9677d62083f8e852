/*
 * Reports the display width, in pixels, from the current resources.
 */
package com.dranetor.fifa.utils

import android.content.Context

object ScreenUtil {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
