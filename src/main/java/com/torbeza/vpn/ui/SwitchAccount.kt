/*
 * Binds an account name and forwards it to vm.switchAccount when invoked.
 */
package com.torbeza.vpn.ui

internal class SwitchAccount(private val vm: AppViewModel, private val name: String) : () -> Unit {
    override fun invoke() {
        vm.switchAccount(name)
    }
}
