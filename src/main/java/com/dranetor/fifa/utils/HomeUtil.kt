/*
 * Starts the home screen in a new task, leaving this app's activities and service running.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Intent

object HomeUtil {
    /**
     * Sends the user to the home screen; the app keeps running.
     */
    fun goHome(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
