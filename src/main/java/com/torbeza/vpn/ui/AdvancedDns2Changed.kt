/*
 * Copies each edit of the second DNS field into state; validation waits for save.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AdvancedDns2Changed(
    private val dns2: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        dns2.value = it
    }
}
