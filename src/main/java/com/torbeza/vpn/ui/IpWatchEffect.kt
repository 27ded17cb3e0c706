/*
 * DisposableEffect body that registers nothing on entry and, when the effect leaves composition or
 * its keys change, sets TunnelVpnService.radioSearchActive to false.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.torbeza.vpn.service.TunnelVpnService

/** Remet radioSearchActive à false quand l'effet est libéré. */
internal object IpWatchEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return scope.onDispose { TunnelVpnService.radioSearchActive.value = false }
    }
}
