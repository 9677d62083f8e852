/*
 * A one-button dialog whose click does not dismiss it: the listener receives the dialog and
 * decides. showConfirmDialog builds and shows it in one step, and returns it so the caller can
 * dismiss it later.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.dranetor.fifa.R

/**
 * A message with one button, which hands the dialog to the listener.
 */
class ConfirmDialog(context: Context, text: String, listener: OnConfirmListener) : AppCompatDialog(context) {
    interface OnConfirmListener {
        fun onConfirm(dialog: ConfirmDialog)
    }

    init {
        setContentView(R.layout.dialog_confirm)
        // The !! requires dialog_confirm to contain both ids.
        findViewById<TextView>(R.id.tvContent)!!.text = text
        findViewById<View>(R.id.tvSure)!!.setOnClickListener { listener.onConfirm(this) }
    }

    companion object {
        fun showConfirmDialog(context: Context, text: String, listener: OnConfirmListener): ConfirmDialog =
            ConfirmDialog(context, text, listener).apply { show() }
    }
}
