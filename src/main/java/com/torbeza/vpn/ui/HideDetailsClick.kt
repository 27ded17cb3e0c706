/*
 * Callback that sets a shared Boolean state to false, so any Compose code reading it recomposes.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

/** Hide-details click: collapse the details panel. */
internal class HideDetailsClick(private val detailsState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        detailsState.value = false
    }
}
