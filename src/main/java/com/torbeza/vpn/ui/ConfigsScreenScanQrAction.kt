/*
 * Turns the scan-QR menu entry into a callback that closes the menu, then starts a scan whose
 * handlers are built on vm.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ConfigsScreenScanQrAction(
    private val ctx: Context,
    private val menu: MutableState<Boolean>,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before the scan begins.
        menu.value = false
        scanQr(ctx, ScanQrResultHandler(vm), ScanQrErrorHandler(vm))
    }
}
