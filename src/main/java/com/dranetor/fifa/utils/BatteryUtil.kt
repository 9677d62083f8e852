/*
 * Checks and requests this app's exemption from battery optimisation, through PowerManager and the
 * system prompt.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryUtil {
    /**
     * True when the app is exempt from battery optimisation.
     */
    fun hasBatteryPermission(activity: Activity): Boolean =
        (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(activity.packageName)

    /**
     * Opens the system's request for that exemption.
     */
    fun requestBatteryPermission(activity: Activity) {
        // The package: URI names this app; the system accepts this intent only when the manifest
        // declares REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
        activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)))
    }
}
