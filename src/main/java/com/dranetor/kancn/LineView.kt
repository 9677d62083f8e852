/*
 * A FrameLayout that inflates item_kancn_line when constructed and adds it as its single child,
 * kept in view.
 */
package com.dranetor.kancn

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class LineView : FrameLayout {
    var view: View? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        view = View.inflate(context, R.layout.item_kancn_line, null)
        addView(view)
    }

}
