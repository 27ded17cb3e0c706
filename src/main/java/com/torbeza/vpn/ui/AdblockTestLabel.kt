/*
 * Button label that switches its text on adblockBusy. Reading value inside the composable makes it
 * recompose whenever AdblockTestAction changes the flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Libellé du bouton de test du bloqueur (en cours / normal). */
@Composable
internal fun RowScope.AdblockTestLabel(adblockBusy: MutableState<Boolean>) {
    Text(if (adblockBusy.value) "Test en cours…" else "Tester le bloqueur")
}
