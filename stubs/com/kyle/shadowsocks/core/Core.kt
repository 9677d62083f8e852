package com.kyle.shadowsocks.core

/**
 * Stand-in (shadowsocks core).
 */
object Core {
    fun stopService() {
        VpnManager.getInstance().stop()
    }
}
