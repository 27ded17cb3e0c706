/*
 * Normalizes renewal-code input on each change, so " ab_12-cd " is stored as "AB12-CD".
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class SanitizeRenewalCode(private val code: MutableState<String>) : (String) -> Unit {
    /**
     * isLetterOrDigit accepts Unicode letters, so é is kept as É.
     */
    override fun invoke(it: String) {
        // Uppercase, keep only letters, digits and dashes, at most 20 characters
        code.value = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(20)
    }
}
