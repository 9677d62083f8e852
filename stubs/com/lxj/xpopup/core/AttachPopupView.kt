package com.lxj.xpopup.core

import android.content.Context

/**
 * Stand-in (XPopup): a popup below its anchor view, popupWidth wide when that is set.
 */
abstract class AttachPopupView(context: Context) : BasePopupView(context) {
    override fun contentParams(): LayoutParams {
        val at = IntArray(2)
        atView?.getLocationInWindow(at)
        return LayoutParams(popupWidth.takeIf { it > 0 } ?: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = at[0]
            // Always below the anchor here; XPopup opens it above when there is too little room
            // below.
            topMargin = at[1] + (atView?.height ?: 0)
        }
    }
}
