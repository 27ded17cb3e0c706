/*
 * Keeps a device-count field to digits only, at most four: "12a345" becomes "1234".
 */
package com.torbeza.vpn.ui

internal class DevicesTextUpdater(private val devicesText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { devicesText.value = v.filter { it.isDigit() }.take(4) }
}
