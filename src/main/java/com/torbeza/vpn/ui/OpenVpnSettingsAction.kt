/*
 * Action that opens the system VPN settings screen.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope

/** Bouton « Ouvrir les réglages VPN » du système. */
internal class OpenVpnSettingsAction(
    private val scope: ColumnScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Any exception from startActivity, such as no activity handling this action, is
        // swallowed, so the tap does nothing instead of crashing.
        runCatching {
            // NEW_TASK lets the launch work even when the context is not an Activity.
            context.startActivity(
                Intent(Settings.ACTION_VPN_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
