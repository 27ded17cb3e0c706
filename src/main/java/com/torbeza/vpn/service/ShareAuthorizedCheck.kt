/*
 * Holds one share session's sequence, epoch, profile, optional usage capture, port and reset
 * value. This lets the authorization test be rerun later as a no-argument Boolean call to
 * shareAuthorized.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.model.Profile

class ShareAuthorizedCheck(
    private val service: TunnelVpnService,
    private val seq: Int,
    private val epoch: Long,
    private val profile: Profile,
    private val capture: TunnelVpnService.UsageCapture?,
    private val port: Int,
    private val reset: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = service.shareAuthorized(seq, epoch, profile, capture, port, reset)
}
