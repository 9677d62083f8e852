/*
 * Binds fragment_buy, whose root view is the WebView itself; bind casts the given view to a
 * WebView, so any other root throws.
 */
package com.dranetor.fifa.databinding

import android.view.View
import android.webkit.WebView

/**
 * Written by hand as view binding would generate it from fragment_buy.
 */
class FragmentBuyBinding(val root: WebView) {
    val web: WebView = root

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentBuyBinding(view as WebView)
    }
}
