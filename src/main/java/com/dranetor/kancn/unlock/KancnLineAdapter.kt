/*
 * Binds each DelayProfile row of the line list, showing its delay and its profile name, or
 * host:port when the name is empty. The row whose profile id matches DataStore.profileId is
 * highlighted unless the owning dialog is in free mode. A tap hands the profile to the fragment to
 * start connecting. Because the adapter reads and writes the dialog's isInFreeMode, tapping a row
 * ends free mode.
 */
package com.dranetor.kancn.unlock

import android.graphics.Color
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.dranetor.fifa.DelayProfile
import com.dranetor.fifa.ProfileAdapter
import com.dranetor.fifa.databinding.ItemKancnLineBinding
import com.dranetor.kancn.R
import com.kyle.baserecyclerview.BaseAdapter
import com.kyle.shadowsocks.core.preference.DataStore

class KancnLineAdapter(var lineDialog: KancnLineDialog,var fragment: BaseVpnFragment) : BaseAdapter<DelayProfile, ItemKancnLineBinding>(R.layout.item_kancn_line) {

    /**
     * Null when no row's profile id matches the stored id; with duplicates, the first match wins.
     */
    val curChoose: DelayProfile?
        get() = data.firstOrNull {
            it.profile?.id == DataStore.profileId
        }

    override fun convert(binding: ItemKancnLineBinding, position: Int, item: DelayProfile) {
        binding.tvDelay.text = ProfileAdapter.getDelayStr(item.delay)
        binding.tvProfile.text = if (TextUtils.isEmpty(item.profile?.name)) item.profile?.host + ":" + item.profile?.remotePort else item.profile?.name
        if (item.profile?.id == DataStore.profileId && !lineDialog.isInFreeMode) {
            binding.rlRoot.delegate.backgroundColor = Color.parseColor("#00E0FF")
            binding.tvProfile.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            binding.rlRoot.delegate.backgroundColor = ContextCompat.getColor(context, android.R.color.white)
            binding.tvProfile.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
        binding.root.setOnClickListener {
            // Rows whose delay is -1 ignore taps entirely.
            if (item.delay != -1L) {
                // Re-tapping the line already selected outside free mode returns early, so the
                // connection is not restarted.
                if (!lineDialog.isInFreeMode && fragment.curDelayProfile?.profile?.id == item.profile?.id) {
                    return@setOnClickListener
                }
                // Goes through the dialog's setter, which repaints every row and the fastest-line
                // entry before the fragment starts opening.
                lineDialog.isInFreeMode = false
                fragment.curDelayProfile = item
                fragment.startOpen()
            }
        }
    }

}
