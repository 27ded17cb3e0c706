/*
 * Closes the import dialog by calling the close callback the caller supplied.
 */
package com.torbeza.vpn.ui

internal class ImportDialogCloseAction(
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        close()
    }
}
