/*
 * Copies each text-field change, with no trimming, into the shared pass state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class UpdatePass(private val pass: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        pass.value = it
    }
}
