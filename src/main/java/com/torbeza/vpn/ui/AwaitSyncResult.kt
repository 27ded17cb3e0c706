/*
 * Suspends until syncStatus holds a non-blank value other than the two in-progress messages, and
 * returns it.
 */
package com.torbeza.vpn.ui

import kotlinx.coroutines.flow.first

suspend fun AppViewModel.awaitSyncResult(): String? =
    syncStatus.first { status ->
        !status.isNullOrBlank() &&
            status != "Test de connexion en cours…" &&
            status != "Synchronisation en cours…"
    }
