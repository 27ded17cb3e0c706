/*
 * Opens the add-account dialog with the user field prefilled: it stores the id in the prefill
 * state, then raises the dialog flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class PrefillAddAccount(private val id: String, private val addPrefillUser: MutableState<String>, private val addAccount: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addPrefillUser.value = id
        addAccount.value = true
    }
}
