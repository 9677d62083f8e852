package com.kyle.shadowsocks.core.preference

/**
 * Stand-in (shadowsocks core): the chosen line.
 */
object DataStore {
    var profileId: Long = 0
}
