/*
 * Acts as the update button's click handler, choosing between installing an already downloaded
 * file and launching a new check.
 */
package com.torbeza.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.torbeza.vpn.update.Updater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallOrCheckClick(
    private val updater: Updater,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val download: State<Updater.State>,
    private val checking: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val dismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val file = download.value.file
        // Otherwise checking is set and the old note is cleared before launching;
        // checkForMandatoryUpdate resets checking when it finishes.
        if (file != null) updater.install(ctx, file)
        else { checking.value = true; note.value = null; scope.launch { checkForMandatoryUpdate(updater, ctx, dismissed, note, checking) } }
    }
}
