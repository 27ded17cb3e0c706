/*
 * Cancels the logout confirmation by clearing its flag only, without calling the view model.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class CloseConfirmLogout(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
