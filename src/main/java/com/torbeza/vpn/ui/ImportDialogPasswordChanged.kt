/*
 * Stores each edit of the password field in the password state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ImportDialogPasswordChanged(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
