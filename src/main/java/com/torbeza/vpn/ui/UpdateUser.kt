/*
 * Copies each text-field change, with no trimming, into the shared user state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class UpdateUser(private val user: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        user.value = it
    }
}
