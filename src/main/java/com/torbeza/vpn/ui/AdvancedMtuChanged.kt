/*
 * Keeps only digits from each MTU edit, so "12a00" becomes "1200"; range checks wait for save.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AdvancedMtuChanged(
    private val mtu: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        mtu.value = it.filter { c -> c.isDigit() }
    }
}
