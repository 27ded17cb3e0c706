/*
 * Cancels the import dialog by calling the supplied close callback.
 */
package com.torbeza.vpn.ui

internal class ImportDialogCancelAction(
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        close()
    }
}
