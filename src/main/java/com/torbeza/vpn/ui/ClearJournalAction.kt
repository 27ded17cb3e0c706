/*
 * Confirm handler for clearing the journal: empties the event log and stored technical message,
 * then resets the caller's dialog state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.net.Messages
import com.torbeza.vpn.service.EventLog

internal class ClearJournalAction(private val copied: MutableState<Boolean>, private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        EventLog.clear()
        Messages.lastTechnical = null
        // Clears the copied marker so it no longer refers to the erased journal.
        copied.value = false
        confirmClear.value = false
    }
}
