/*
 * Validates the advanced form and, only when every field passes, writes DNS and MTU to settings
 * and closes. Otherwise it publishes the error message and keeps the form open.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.settings.AppSettings

internal class AdvancedSaveAction(
    private val settings: AppSettings,
    private val onClose: () -> Unit,
    private val mtu: MutableState<String>,
    private val dns1: MutableState<String>,
    private val dns2: MutableState<String>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // An empty or unparsable MTU field is stored as 0
        val mtuVal = mtu.value.toIntOrNull() ?: 0
        // Checks run in order and the first failure wins. A blank DNS field is skipped. MTU 0
        // means unset, so 0 passes but 1100 fails.
        val validationError: String? = when {
            dns1.value.isNotBlank() && !AppSettings.isIpv4(dns1.value) -> "DNS 1 invalide."
            dns2.value.isNotBlank() && !AppSettings.isIpv4(dns2.value) -> "DNS 2 invalide."
            mtuVal != 0 && mtuVal !in 1200..1500 -> "MTU : entre 1200 et 1500."
            else -> null
        }
        error.value = validationError
        // Settings are written only after clean validation, so a rejected form leaves stored
        // values untouched.
        if (error.value == null) {
            settings.dns1 = dns1.value
            settings.dns2 = dns2.value
            settings.mtu = mtuVal
            onClose()
        }
    }
}
