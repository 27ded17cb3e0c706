/*
 * Confirms the time picker: it merges the day held in the picked-date state with the picker's hour
 * and minute, reports the resulting epoch milliseconds through onChange, then resets the step to
 * 0.
 */
package com.torbeza.vpn.ui

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

internal class DateTimeFieldTimeConfirm(
    private val onChange: (Long?) -> Unit,
    private val pickedDate: MutableState<Long?>,
    private val ts: TimePickerState,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The picked day is read in UTC, the resulting date and time in the local zone.
        val sel = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = getDateTimeFieldPickedDate(pickedDate) ?: 0L }
        onChange(
            Calendar.getInstance().apply {
                // clear() drops the current seconds and milliseconds, so choosing 14:30 yields
                // exactly 14:30:00.000 local time on the picked day.
                clear()
                set(sel.get(Calendar.YEAR), sel.get(Calendar.MONTH), sel.get(Calendar.DAY_OF_MONTH), ts.hour, ts.minute, 0)
            }.timeInMillis,
        )
        // The step is reset only after onChange has received the value.
        setDateTimeFieldStep(step, 0)
    }
}
