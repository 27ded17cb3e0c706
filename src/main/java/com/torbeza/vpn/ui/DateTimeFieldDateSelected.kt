/*
 * Handles the date picker's confirm: it copies the picker's selected day into the shared
 * picked-date state, then advances the shared step state so the time step can follow.
 */
package com.torbeza.vpn.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DateTimeFieldDateSelected(
    private val state: DatePickerState,
    private val pickedDate: MutableState<Long?>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setDateTimeFieldPickedDate(pickedDate, state.selectedDateMillis)
        // Step becomes 2 only when a day was actually selected; a null selection sets it to 0, the
        // same value that cancel and dismiss set.
        setDateTimeFieldStep(step, if (getDateTimeFieldPickedDate(pickedDate) != null) 2 else 0)
    }
}
