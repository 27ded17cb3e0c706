package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ConfirmLogout(private val vm: AppViewModel, private val confirmLogoutDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogoutDelegate.value = false
        vm.logout()
    }
}
