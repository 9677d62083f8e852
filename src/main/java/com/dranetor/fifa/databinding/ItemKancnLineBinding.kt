/*
 * Holds one row of item_kancn_line: rlRoot is the root itself, next to the line's name and delay
 * texts. bind requires the row's root to be a RoundRelativeLayout.
 */
package com.dranetor.fifa.databinding

import android.view.View
import android.widget.TextView
import com.dranetor.fifa.R
import com.flyco.roundview.RoundRelativeLayout

/**
 * Written by hand as view binding would generate it from item_kancn_line.
 */
class ItemKancnLineBinding(val root: RoundRelativeLayout) {
    val rlRoot: RoundRelativeLayout = root
    val tvProfile: TextView = root.findViewById(R.id.tvProfile)
    val tvDelay: TextView = root.findViewById(R.id.tvDelay)

    companion object {
        @JvmStatic
        fun bind(view: View) = ItemKancnLineBinding(view as RoundRelativeLayout)
    }
}
