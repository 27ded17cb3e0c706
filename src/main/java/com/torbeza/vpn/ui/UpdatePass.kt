/*
 * Copies each text-field change, with no trimming, into the shared pass state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class UpdatePass(private val passDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        passDelegate.value = it
    }
}
