/*
 * Pairs a line with its latest ping result, in the codes that ProfileAdapter.getDelayStr formats.
 */
package com.dranetor.fifa

import com.kyle.shadowsocks.core.database.Profile

/**
 * A line and its last ping: 0 until measured, -1 when the ping failed, else the milliseconds.
 */
class DelayProfile {
    var profile: Profile? = null
    var delay: Long = 0
}
