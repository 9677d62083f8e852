package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Stand-in for XPopup, which is not served: a layer over the activity's window holding the layout of
 * getImplLayoutId(), inflated once; a tap beside that layout dismisses it.
 */
abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var atView: View? = null
    var hasShadowBg = true
    var popupWidth = 0
    private var content: View? = null

    abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    /**
     * Where the layout sits in the window.
     */
    protected abstract fun contentParams(): LayoutParams

    fun show(): BasePopupView {
        if (content == null) {
            content = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false).also {
                it.isClickable = true
                addView(it)
            }
            setOnClickListener { dismiss() }
            onCreate()
        }
        if (parent == null) {
            setBackgroundColor(if (hasShadowBg) 0x80000000.toInt() else 0)
            content!!.layoutParams = contentParams()
            ((context as Activity).window.decorView as ViewGroup).addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        return this
    }

    /**
     * Removes the layer at once, and back presses never reach it; XPopup plays a dismiss animation
     * first and by default also dismisses on back.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
