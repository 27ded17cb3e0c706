/*
 * Switch callback for QUIC blocking that updates the UI state and the saved setting, then asks
 * TunnelVpnService to reload.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.settings.AppSettings

/** Toggle Bloquer QUIC + rechargement du tunnel. */
internal class BlockQuicToggle(
    private val settings: AppSettings,
    private val context: Context,
    private val blockQuic: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        blockQuic.value = value
        settings.blockQuic = value
        // The reload comes after the setting is saved, so anything it reads from settings already
        // sees the new value.
        TunnelVpnService.reload(context)
    }
}
