/*
 * Stores each text change in the code state uppercased, so typed "ab1" becomes "AB1".
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class UpperCaseCode(private val codeDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        codeDelegate.value = it.uppercase()
    }
}
