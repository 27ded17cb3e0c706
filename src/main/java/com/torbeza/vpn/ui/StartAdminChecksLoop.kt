/*
 * Rechecks a user's journal access through the API in a loop, applying each result with
 * applyJournalGrant. It runs only while the app is in the foreground, the same user is active and
 * generation equals adminGeneration, so bumping adminGeneration stops older loops at their next
 * check. Waits follow the current grant's expiry.
 */
package com.torbeza.vpn.ui

import com.torbeza.vpn.net.ApiException
import com.torbeza.vpn.net.JournalAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun AppViewModel.startAdminChecksLoop(
    immediate: Boolean,
    id: String,
    generation: Long,
) {
    var checkNow = immediate
    while (foreground && kala.auth.activeUser == id && generation == adminGeneration) {
        if (!checkNow) {
            val access = journalGrant
            val expiry = access?.expiresAt
            delay(
                if (access != null && expiry != null) {
                    (expiry - System.currentTimeMillis()).coerceIn(1_000L, 5 * 60 * 1_000L)
                } else {
                    5 * 60 * 1_000L
                },
            )
        }
        if (!foreground || generation != adminGeneration || kala.auth.activeUser != id) return
        val cached = journalGrant
        if (cached != null && !cached.allowed()) applyJournalGrant(id, null)
        try {
            val current = kala.api.recheckJournal(id)
            if (generation == adminGeneration && kala.auth.activeUser == id) {
                applyJournalGrant(id, current)
            }
            if (current == null) return
        } catch (e: ApiException) {
            // Terminal codes revoke access and end the loop; other API errors retry after the next
            // wait.
            if (generation == adminGeneration && kala.auth.activeUser == id && JournalAccess.terminal(e.code)) {
                applyJournalGrant(id, null)
                return
            }
        } catch (e: CancellationException) {
            // cancellation must propagate
            throw e
        } catch (_: Exception) {
            // other errors: try again after the next wait
        }
        checkNow = false
    }
}
