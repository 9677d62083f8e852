package adstub

import android.app.Activity

/**
 * Stand-in for the ad service, which is not rebuilt here: it has no ad to show.
 */
object AdStandIn {
    /**
     * Whether an ad was shown: never.
     */
    fun show(activity: Activity): Boolean = false
}
