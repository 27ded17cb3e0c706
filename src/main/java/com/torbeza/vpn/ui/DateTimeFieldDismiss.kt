/*
 * Dismiss callback for the date-time field; like cancel, it only sets the shared step state to 0.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState

internal class DateTimeFieldDismiss(
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setDateTimeFieldStep(step, 0)
    }
}
