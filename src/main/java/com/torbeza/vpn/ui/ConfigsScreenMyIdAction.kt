/*
 * Closes the menu and sets the myId flag to true. Nothing here clears that flag; other code must
 * reset it.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ConfigsScreenMyIdAction(
    private val menu: MutableState<Boolean>,
    private val myId: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        myId.value = true
    }
}
