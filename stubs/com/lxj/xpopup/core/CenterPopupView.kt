package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity

/**
 * Stand-in (XPopup): a popup in the middle of the window, getMaxWidth() wide when that is set.
 */
abstract class CenterPopupView(context: Context) : BasePopupView(context) {
    /**
     * 0 means wrap content here; XPopup by default caps the width at a share of the screen.
     */
    open fun getMaxWidth(): Int = 0

    override fun contentParams() = LayoutParams(getMaxWidth().takeIf { it > 0 } ?: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
}
