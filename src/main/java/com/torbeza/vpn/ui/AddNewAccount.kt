/*
 * Opens the add-account dialog with an empty prefill, which clears any id left by
 * PrefillAddAccount.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AddNewAccount(private val addPrefillUser: MutableState<String>, private val addAccount: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addPrefillUser.value = ""
        addAccount.value = true
    }
}
