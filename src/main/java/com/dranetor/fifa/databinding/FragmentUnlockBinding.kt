/*
 * Holds the views of fragment_unlock: the mode buttons and picker, the line picker, the connect
 * button and the traffic readouts. Each is found by id once, when bind wraps the root
 * LinearLayout. A missing id fails its non-null assignment during bind. The static bind is what
 * BaseFragment invokes by reflection.
 */
package com.dranetor.fifa.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dranetor.fifa.R
import com.flyco.roundview.RoundTextView

/**
 * Written by hand as view binding would generate it from fragment_unlock.
 */
class FragmentUnlockBinding(val root: LinearLayout) {
    val tvModeApps: RoundTextView = root.findViewById(R.id.tvModeApps)
    val tvModeSpeed: RoundTextView = root.findViewById(R.id.tvModeSpeed)
    val llMode: LinearLayout = root.findViewById(R.id.llMode)
    val imgMode: ImageView = root.findViewById(R.id.imgMode)
    val tvModeName: TextView = root.findViewById(R.id.tvModeName)
    val tvModeLabel: TextView = root.findViewById(R.id.tvModeLabel)
    val llLine: LinearLayout = root.findViewById(R.id.llLine)
    val tvLine: TextView = root.findViewById(R.id.tvLine)
    val rlConnect: RelativeLayout = root.findViewById(R.id.rlConnect)
    val tvConnect: TextView = root.findViewById(R.id.tvConnect)
    /**
     * Typed as a plain View, so any view class may carry this id.
     */
    val imgConnected: View = root.findViewById(R.id.imgConnected)
    val tvFlow: TextView = root.findViewById(R.id.tvFlow)
    val tvSpeed: TextView = root.findViewById(R.id.tvSpeed)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentUnlockBinding(view as LinearLayout)
    }
}
