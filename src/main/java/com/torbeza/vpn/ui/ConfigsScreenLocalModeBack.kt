/*
 * Closes the type chooser and backs out of local mode. The path is chosen by the login state, read
 * when the action runs.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ConfigsScreenLocalModeBack(
    private val vm: AppViewModel,
    private val chooseType: MutableState<Boolean>,
    private val loggedIn: State<Boolean>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        chooseType.value = false
        // When logged out, the view model leaves local mode. When logged in, it refreshes and the
        // screen returns to tab 0.
        if (!loggedIn.value) {
            vm.leaveLocalMode()
        } else {
            vm.refresh()
            tab.intValue = 0
        }
    }
}
