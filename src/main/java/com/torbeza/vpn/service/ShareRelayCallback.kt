/*
 * A per-transfer callback for shared traffic that rechecks shareAuthorized with the captured
 * session values. Only when the share is allowed does it add n bytes to the capture's meter, if
 * any, and to the upload or download counter.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.model.Profile

class ShareRelayCallback(
    private val service: TunnelVpnService,
    private val seq: Int,
    private val epoch: Long,
    private val profile: Profile,
    private val capture: TunnelVpnService.UsageCapture?,
    private val port: Int,
    private val reset: Long,
) : (Boolean, Int) -> Boolean {
    override fun invoke(upload: Boolean, n: Int): Boolean {
        // A false return tells the caller the share is no longer authorized and nothing was
        // counted.
        if (!service.shareAuthorized(seq, epoch, profile, capture, port, reset)) return false
        capture?.meter?.addShared(upload, n)
        (if (upload) service.shareUp else service.shareDown).addAndGet(n)
        return true
    }
}
