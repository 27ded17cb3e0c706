/*
 * Submits the add-account form: it closes the dialog, then logs in with either the code or the
 * user and password, depending on the code-mode flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginSubmit(private val vm: AppViewModel, private val addAccountDelegate: MutableState<Boolean>, private val codeModeDelegate: MutableState<Boolean>, private val codeDelegate: MutableState<String>, private val userDelegate: MutableState<String>, private val passDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        addAccountDelegate.value = false
        // All values are read at submit time, and the branch not taken ignores its fields.
        if (codeModeDelegate.value) {
            vm.loginWithCode(codeDelegate.value)
        } else {
            // This path always passes false as the third argument.
            vm.login(userDelegate.value, passDelegate.value, false)
        }
    }
}
