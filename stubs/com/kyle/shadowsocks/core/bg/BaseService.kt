package com.kyle.shadowsocks.core.bg

/**
 * Stand-in for the shadowsocks core, which is not served: the states of the VPN service.
 */
object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
