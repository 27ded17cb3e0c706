/*
 * Draws the status block of the IP watch page: the mobile IPv4 address, one status line, and a
 * progress bar while a search runs. The mutable states are only read, so Compose redraws the block
 * when they change. matched is a plain value fixed when the instance is built.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class IpWatchStatusContent(
    private val matched: Boolean,
    private val currentState: MutableState<String?>,
    private val stopRequestedState: MutableState<Boolean>,
    private val runningState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        Text(
            "Adresse IPv4 mobile",
            color = Kala.textDim,
            style = MaterialTheme.typography.labelLarge,
        )
        // A null address shows as the fallback text rather than an empty line.
        Text(
            currentState.value ?: "Indisponible",
            color = Kala.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        val status =
            when {
                matched -> "Correspondance trouvée · recherche bloquée"
                stopRequestedState.value -> "Arrêt sécurisé en cours"
                runningState.value -> "Recherche en cours"
                else -> "En attente"
            }
        Text(
            status,
            color =
                if (matched) {
                    MaterialTheme.colorScheme.primary
                } else {
                    Kala.textDim
                },
        )
        // No progress value is passed, so the bar is indeterminate. It follows running alone, so
        // it stays visible during a pending stop.
        if (runningState.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
