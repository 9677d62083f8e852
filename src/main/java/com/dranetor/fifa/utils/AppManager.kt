/*
 * Tracks activities in a weak set, so collected ones drop out without removal; finishAllActivity
 * finishes them all and then empties the set.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps the app's open activities, so that logging out can close them all.
 */
class AppManager private constructor() {
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun finishAllActivity() {
        // Iterates a snapshot, so the weak set itself is not walked while activities finish.
        activities.toList().forEach { it.finish() }
        activities.clear()
    }

    companion object {
        private val instance = AppManager()

        fun getInstance() = instance
    }
}
