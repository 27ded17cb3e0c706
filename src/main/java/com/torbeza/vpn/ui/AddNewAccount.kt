/*
 * Opens the add-account dialog with an empty prefill, which clears any id left by
 * PrefillAddAccount.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AddNewAccount(private val addPrefillUserDelegate: MutableState<String>, private val addAccountDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addPrefillUserDelegate.value = ""
        addAccountDelegate.value = true
    }
}
