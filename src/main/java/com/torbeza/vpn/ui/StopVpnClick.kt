/*
 * Wraps TunnelVpnService.stop as a reusable no-argument callback bound to one Context.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.service.TunnelVpnService

/** Stop click: stop the VPN service. */
internal class StopVpnClick(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        TunnelVpnService.stop(ctx)
    }
}
