/*
 * Holds the views of fragment_my, each looked up by id once, when bind wraps the root
 * LinearLayout. Each lookup is assigned to a non-null property, so a missing id fails during bind
 * rather than later. bind is static, so BaseFragment can call it by reflection.
 */
package com.dranetor.fifa.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dranetor.fifa.R

/**
 * Written by hand as view binding would generate it from fragment_my.
 */
class FragmentMyBinding(val root: LinearLayout) {
    val tvUserName: TextView = root.findViewById(R.id.tvUserName)
    val tvNumberLabel: TextView = root.findViewById(R.id.tvNumberLabel)
    val tvNumber: TextView = root.findViewById(R.id.tvNumber)
    val tvCopy: TextView = root.findViewById(R.id.tvCopy)
    val llBuy: TextView = root.findViewById(R.id.llBuy)
    val llAccount: TextView = root.findViewById(R.id.llAccount)
    val llChangePwd: TextView = root.findViewById(R.id.llChangePwd)
    val llMessage: TextView = root.findViewById(R.id.llMessage)
    val llAbout: TextView = root.findViewById(R.id.llAbout)
    val tvLogout: TextView = root.findViewById(R.id.tvLogout)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentMyBinding(view as LinearLayout)
    }
}
