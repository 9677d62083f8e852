/*
 * Receives the outcome of MainActivity.startVpn, one call for each start.
 */
package com.dranetor.fifa.intefaces

interface OnVpnListener {
    fun onFail()

    fun onSuccess()
}
