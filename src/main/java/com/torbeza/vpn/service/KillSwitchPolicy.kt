/*
 * Holds the block only for lost or failed connections, and only while the switch is enabled and
 * the tunnel is open.
 */
package com.torbeza.vpn.service

object KillSwitchPolicy {
    enum class Cause { CONNECTION_LOST, CONNECT_FAILED, ACCOUNT_STOP, USER_STOP }

    fun holdsBlock(enabled: Boolean, tunOpen: Boolean, cause: Cause): Boolean =
        enabled && tunOpen && (cause == Cause.CONNECTION_LOST || cause == Cause.CONNECT_FAILED)
}
