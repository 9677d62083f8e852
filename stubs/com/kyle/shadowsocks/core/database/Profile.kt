package com.kyle.shadowsocks.core.database

/**
 * Stand-in (shadowsocks core): one line.
 */
class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 0,
    var password: String = "",
    var method: String = "",
)
