/*
 * Composable button label that reads running, so it recomposes when that state changes. It shows
 * the stop text during a search and the start text otherwise.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class IpWatchButtonLabel(
    private val running: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (running.value) "Arrêter la recherche" else "Lancer la recherche automatique")
    }
}
