/*
 * Dismisses the type chooser by setting chooseType to false, with no other change.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ConfigsScreenChooseTypeDismiss(
    private val chooseType: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        chooseType.value = false
    }
}
