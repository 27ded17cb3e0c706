/*
 * Stores each text change in the code state uppercased, so typed "ab1" becomes "AB1".
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class UpperCaseCode(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it.uppercase()
    }
}
