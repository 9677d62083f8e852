package com.gyf.barlibrary

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Stand-in for the ImmersionBar library, which is not served: lays the activity's content under a
 * transparent status bar with dark or light icons.
 */
class ImmersionBar private constructor(private val activity: Activity) {
    private var darkFont = false

    fun statusBarDarkFont(dark: Boolean) = apply { darkFont = dark }

    /**
     * The navigation bar is left as the system draws it.
     */
    fun navigationBarEnable(enable: Boolean) = this

    fun init() {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            if (darkFont) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    }

    companion object {
        fun with(activity: Activity) = ImmersionBar(activity)

        fun getStatusBarHeight(activity: Activity): Int {
            val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
        }
    }
}
