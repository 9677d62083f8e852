package com.lxj.xpopup

import android.content.Context
import android.view.View
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupAnimation

/**
 * Stand-in for the XPopup library, which is not served: the builder hands its settings to the popup.
 */
class XPopup {
    class Builder(private val context: Context) {
        private var atView: View? = null
        private var hasShadowBg = true
        private var popupWidth = 0

        fun atView(view: View) = apply { atView = view }

        fun hasShadowBg(shadow: Boolean) = apply { hasShadowBg = shadow }

        /**
         * Ignored in this stub; XPopup plays the given animation on show and dismiss.
         */
        fun popupAnimation(animation: PopupAnimation) = this

        fun hasNavigationBar(has: Boolean) = this

        fun isViewMode(viewMode: Boolean) = this

        fun popupWidth(width: Int) = apply { popupWidth = width }

        fun asCustom(popup: BasePopupView?): BasePopupView = popup!!.also {
            it.atView = atView
            it.hasShadowBg = hasShadowBg
            it.popupWidth = popupWidth
        }
    }
}
