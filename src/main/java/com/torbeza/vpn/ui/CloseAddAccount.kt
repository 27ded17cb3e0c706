/*
 * Closes the add-account dialog by writing false to its shared Compose flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class CloseAddAccount(private val addAccount: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addAccount.value = false
    }
}
