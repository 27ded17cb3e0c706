/*
 * Binds an account name and forwards it to vm.removeAccount when invoked.
 */
package com.torbeza.vpn.ui

internal class RemoveAccount(private val vm: AppViewModel, private val name: String) : () -> Unit {
    override fun invoke() {
        vm.removeAccount(name)
    }
}
