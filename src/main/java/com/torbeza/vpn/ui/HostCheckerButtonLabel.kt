/*
 * Renders the host-check button caption from a shared running flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun RowScope.HostCheckerButtonLabel(running: MutableState<Boolean>) {
    // Reading running.value here recomposes the label whenever the flag flips.
    Text(if (running.value) "En cours…" else "Tester")
}
