/*
 * Picks the update button's text from the shared check and download state.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.torbeza.vpn.update.Updater

@Composable
internal fun RowScope.UpdateButtonLabel(checking: MutableState<Boolean>, download: State<Updater.State>) =
    Text(when {
        // Tested first, so a running check shows Vérification… even when a downloaded file exists.
        checking.value -> "Vérification…"
        download.value.file != null -> "Installer"
        else -> "Télécharger la mise à jour"
    })
