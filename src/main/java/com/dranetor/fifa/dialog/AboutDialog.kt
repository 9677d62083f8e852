/*
 * Shows the about dialog: fills the layout's title and version views, with the version name read
 * from the package manager, for example 版本 1.0.
 */
package com.dranetor.fifa.dialog

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.dranetor.fifa.R

object AboutDialog {
    /**
     * Shows the app's name and version, the copyright and the cooperation note.
     */
    fun showDialog(activity: Activity) {
        AppCompatDialog(activity).apply {
            setContentView(R.layout.activity_about)
            // The !! requires activity_about to contain these ids; otherwise this throws.
            findViewById<TextView>(R.id.tvTitle)!!.setText(R.string.app_name)
            findViewById<TextView>(R.id.tvVersion)!!.text =
                "版本 " + activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            show()
        }
    }
}
