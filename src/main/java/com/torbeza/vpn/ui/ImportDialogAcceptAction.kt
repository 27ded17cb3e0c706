/*
 * Accepts the pending import by passing it on to the view model.
 */
package com.torbeza.vpn.ui

internal class ImportDialogAcceptAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.acceptImport()
    }
}
