package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ConfirmLogout(private val vm: AppViewModel, private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        vm.logout()
    }
}
