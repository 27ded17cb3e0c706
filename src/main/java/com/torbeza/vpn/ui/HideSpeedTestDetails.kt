/*
 * Sets the shared details flag to false, hiding the speed-test details.
 */
package com.torbeza.vpn.ui

internal class HideSpeedTestDetails(private val details: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { details.value = false }
}
