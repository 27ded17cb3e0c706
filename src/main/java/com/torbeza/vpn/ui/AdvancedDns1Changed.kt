/*
 * Copies each edit of the first DNS field into state; validation waits for save.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AdvancedDns1Changed(
    private val dns1: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        dns1.value = it
    }
}
