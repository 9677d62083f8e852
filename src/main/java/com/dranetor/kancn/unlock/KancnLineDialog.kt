/*
 * Attached popup listing candidate lines, with a separate fastest-line entry above them.
 * isInFreeMode decides whether that entry or the row matching the stored profile is highlighted.
 * The dialog owns the adapter and shares the fragment with it. Both a row tap and a tap on the
 * entry set fragment.curDelayProfile and then call startOpen. The property setters update views
 * directly through ?. lookups, so a missing view just skips the update.
 */
package com.dranetor.kancn.unlock

import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dranetor.fifa.DelayProfile
import com.dranetor.fifa.ProfileAdapter
import com.dranetor.fifa.R
import com.dranetor.kancn.LineView
import com.flyco.roundview.RoundRelativeLayout
import com.kyle.baserecyclerview.LRecyclerView
import com.lxj.xpopup.core.AttachPopupView

class KancnLineDialog(var fragment: BaseVpnFragment,var lines:List<DelayProfile>) : AttachPopupView(fragment.requireActivity()) {

    val adapter = KancnLineAdapter(this, fragment)


    /**
     * The setter writes the name and delay into the fastest-line entry; if the views are not found
     * yet, nothing is shown until onCreate reassigns the value.
     */
    var curFastestLine: DelayProfile? = null
        set(value) {
            field = value
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<TextView>(R.id.tvProfile)?.text = field?.profile?.name
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<TextView>(R.id.tvDelay)?.text = ProfileAdapter.getDelayStr(field?.delay)

        }

    /**
     * Starts true, so the popup opens with the fastest-line entry highlighted and no row
     * highlighted.
     */
    var isInFreeMode:Boolean = true
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            initFreeLine()
        }

    override fun onCreate() {
        super.onCreate()
        val recycler = findViewById<LRecyclerView>(R.id.listKancnLines)
        recycler.adapter = adapter
        adapter.setNewInstance(lines)
        findViewById<LineView>(R.id.viewFasterLine).setOnClickListener {
            // Already in free mode, so tapping the entry again does nothing.
            if (isInFreeMode) {
                return@setOnClickListener
            } else {
                // The mode is switched, and the views repainted, even when no fastest line with a
                // profile exists; only then is the connection skipped.
                isInFreeMode = true
                curFastestLine?.profile?.let {
                    fragment.curDelayProfile = curFastestLine
                    fragment.startOpen()
                }
            }
        }
        initFreeLine()
        // Reassigning the same value reruns the setter, so a line set before the views existed is
        // now displayed.
        curFastestLine?.let {
            curFastestLine = it
        }
    }

    /**
     * Replaces the list and the adapter data; it leaves curFastestLine and isInFreeMode unchanged.
     */
    fun changeData(list:List<DelayProfile>) {
        lines = list
        adapter.setNewInstance(lines)
    }

    private fun initFreeLine() {
        if (isInFreeMode) {
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<TextView>(R.id.tvProfile)?.setTextColor(ContextCompat.getColor(context, com.dranetor.kancn.R.color.white))
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<RoundRelativeLayout>(R.id.rlRoot)?.delegate?.backgroundColor = Color.parseColor("#00E0FF")
        } else {
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<TextView>(R.id.tvProfile)?.setTextColor(ContextCompat.getColor(context, com.dranetor.kancn.R.color.black))
            findViewById<LineView>(R.id.viewFasterLine)?.findViewById<RoundRelativeLayout>(R.id.rlRoot)?.delegate?.backgroundColor = Color.parseColor("#ffffff")
        }
    }

    /**
     * Forwards to the adapter, so callers can refresh one row without rebinding the whole list.
     */
    fun notifyItemChanged(position:Int) {
        adapter.notifyItemChanged(position)
    }

    override fun getImplLayoutId(): Int {
        return com.dranetor.kancn.R.layout.dialog_kancn_line
    }
}
