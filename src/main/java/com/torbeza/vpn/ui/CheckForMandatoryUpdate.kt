/*
 * Performs one suspend update check and reports the result through Compose states owned by the
 * caller. The caller must set checking to true beforehand.
 */
package com.torbeza.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torbeza.vpn.update.Updater

// Looks for a newer official build and starts it; otherwise leaves a hint for the user.
internal suspend fun checkForMandatoryUpdate(
    updater: Updater,
    ctx: Context,
    dismissed: MutableState<Boolean>,
    note: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    // The finally block clears checking even when check or start throws, so the button always
    // leaves its busy label.
    try {
        val info = updater.check(ctx)
        if (info != null) {
            updater.start(ctx, info); dismissed.value = true
        } else { note.value = "Aucune version officielle plus récente accessible. Vérifiez votre connexion Internet et réessayez." }
    } finally { checking.value = false }
}
