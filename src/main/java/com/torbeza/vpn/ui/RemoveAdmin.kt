/*
 * Binds an id and forwards it to vm.removeAdmin when invoked.
 */
package com.torbeza.vpn.ui

internal class RemoveAdmin(private val vm: AppViewModel, private val id: String) : () -> Unit {
    override fun invoke() {
        vm.removeAdmin(id)
    }
}
