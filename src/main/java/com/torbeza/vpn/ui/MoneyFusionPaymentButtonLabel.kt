/*
 * Supplies the text for a button's row content: "Terminer" when renewing, otherwise "Accéder à mon
 * compte".
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MoneyFusionPaymentButtonLabel(
    private val renewal: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (renewal) "Terminer" else "Accéder à mon compte")
    }
}
