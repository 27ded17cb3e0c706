/*
 * Starts an import with the dialog's text and the entered password.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ImportDialogBeginAction(
    private val vm: AppViewModel,
    private val cur: AppViewModel.ImportUi,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The password is read at click time, while cur is fixed when the action is built.
        vm.beginImport(cur.text, password.value)
    }
}
