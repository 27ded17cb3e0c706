/*
 * Switch callback for the ad blocker that keeps the UI state and the saved setting in step, then
 * reloads the tunnel and discards stale test output.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.settings.AppSettings
import com.torbeza.vpn.tools.AdblockCheck

/** Toggle du bloqueur de pub + rechargement du tunnel. */
internal class AdblockToggle(
    private val settings: AppSettings,
    private val context: Context,
    private val adblock: MutableState<Boolean>,
    private val adblockResult: MutableState<List<AdblockCheck.Row>?>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        adblock.value = value
        settings.adblock = value
        // On recharge le tunnel et on réinitialise le résultat du test du bloqueur.
        TunnelVpnService.reload(context)
        // Null means there is no result, so the list produced by AdblockTestAction disappears
        // until the blocker is tested again under the new setting.
        adblockResult.value = null
    }
}
