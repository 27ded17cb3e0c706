/*
 * Starts creating a config: it hides the type chooser, sets creating to true and switches to tab
 * 1, all in one call.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ConfigsScreenNewConfigAction(
    private val chooseType: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        chooseType.value = false
        creating.value = true
        tab.intValue = 1
    }
}
