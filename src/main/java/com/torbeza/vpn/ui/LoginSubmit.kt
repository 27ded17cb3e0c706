/*
 * Submits the add-account form: it closes the dialog, then logs in with either the code or the
 * user and password, depending on the code-mode flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginSubmit(private val vm: AppViewModel, private val addAccount: MutableState<Boolean>, private val codeMode: MutableState<Boolean>, private val code: MutableState<String>, private val user: MutableState<String>, private val pass: MutableState<String>) : () -> Unit {
    override fun invoke() {
        addAccount.value = false
        // All values are read at submit time, and the branch not taken ignores its fields.
        if (codeMode.value) {
            vm.loginWithCode(code.value)
        } else {
            // This path always passes false as the third argument.
            vm.login(user.value, pass.value, false)
        }
    }
}
