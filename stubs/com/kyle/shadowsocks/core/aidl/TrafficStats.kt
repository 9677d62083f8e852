package com.kyle.shadowsocks.core.aidl

/**
 * Stand-in (shadowsocks core): bytes a second and bytes since connecting.
 */
data class TrafficStats(val txRate: Long = 0, val rxRate: Long = 0, val txTotal: Long = 0, val rxTotal: Long = 0)
