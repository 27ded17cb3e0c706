/*
 * Cancel callback for the date-time field: it sets the shared step state to 0 and leaves the
 * picked date as it is.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState

internal class DateTimeFieldCancel(
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setDateTimeFieldStep(step, 0)
    }
}
