/*
 * Click handler that marks the update prompt dismissed in shared state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class DismissUpdateClick(private val dismissed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { dismissed.value = true }
}
