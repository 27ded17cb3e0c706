/*
 * Dismiss handler for the clear confirmation: it only lowers the shared flag and leaves the
 * journal untouched.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class DismissClearDialog(private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmClear.value = false
    }
}
