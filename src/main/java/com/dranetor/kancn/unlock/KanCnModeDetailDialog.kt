/*
 * Shows a centered popup describing one KanCnMode. show() builds it through XPopup for an
 * activity. Once the layout from getImplLayoutId is inflated, onCreate fills the label and detail
 * texts from the mode, and the confirm text only dismisses the popup. Width is capped in
 * getMaxWidth.
 */
package com.dranetor.kancn.unlock

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dranetor.fifa.utils.ScreenUtil
import com.dranetor.kancn.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView

class KanCnModeDetailDialog(context: Context, var mode: KanCnMode) : CenterPopupView(context) {

    companion object {
        fun show(activity: FragmentActivity, mode: KanCnMode) {
            XPopup.Builder(activity).asCustom(KanCnModeDetailDialog(activity, mode)).show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        val tvLabel = findViewById<TextView>(R.id.tvLabel)
        val tvDetail = findViewById<TextView>(R.id.tvDetail)
        val tvSure = findViewById<TextView>(R.id.tvSure)
        tvLabel.text = mode.name
        tvDetail.text = mode.detail
        tvSure.setOnClickListener {
            dismiss()
        }
    }

    override fun getMaxWidth(): Int {
        // Caps the popup at 70% of the screen width; for example, a 1080 px wide screen gives 756
        // px.
        return (ScreenUtil.getScreenWidth(context) * 0.7f).toInt()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_kancn_mode_detail
    }
}
