/*
 * Generate-button callback for the share dialog: it holds every dialog state holder together with
 * a few fixed inputs, and on each click it hands them all to shareDialogGenerateCounted. Because
 * the MutableState holders are passed by reference, the callee reads the values as they are at
 * click time, and any writes it makes into them show up in the dialog.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.local.LocalConfig

/**
 * autoExport, vm, inheritedEnd and cfg are fixed when the callback is built, so a change to any of
 * them needs a new instance; the state holders do not.
 */
internal class ShareDialogGenerate(
    private val autoExport: Boolean,
    private val vm: AppViewModel,
    private val inheritedEnd: Long?,
    private val cfg: LocalConfig,
    private val error: MutableState<String?>,
    private val result: MutableState<String?>,
    private val showQr: MutableState<Boolean>,
    private val exportName: MutableState<String>,
    private val expiresMs: MutableState<Long?>,
    private val limitImport: MutableState<Boolean>,
    private val importByMs: MutableState<Long?>,
    private val limitDevices: MutableState<Boolean>,
    private val devicesText: MutableState<String>,
    private val hide: MutableState<Boolean>,
    private val reshare: MutableState<Boolean>,
    private val description: MutableState<String>,
    private val mode: MutableIntState,
    private val codes: MutableState<String>,
    private val includeMe: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val consumed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match shareDialogGenerateCounted's parameters, because several
        // neighbouring arguments share a type (MutableState<Boolean>, MutableState<String>), and a
        // swap would still compile.
        shareDialogGenerateCounted(autoExport, vm, inheritedEnd, cfg, error, result, showQr, exportName, expiresMs, limitImport, importByMs, limitDevices, devicesText, hide, reshare, description, mode, codes, includeMe, password, consumed)
    }
}
