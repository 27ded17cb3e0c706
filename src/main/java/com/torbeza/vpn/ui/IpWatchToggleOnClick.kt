/*
 * Click handler for the IP search button that either stops or starts a search, chosen by running.
 * When a search is running, it first disarms the automatic watch if that is enabled, then raises
 * stopRequested. Otherwise it passes every shared state to start. All of its fields are
 * MutableState or helpers owned by the caller, so the handler keeps no state of its own.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.torbeza.vpn.radio.AirplaneAssistant
import com.torbeza.vpn.radio.IpAutoWatchGate
import com.torbeza.vpn.radio.NativeRadio

internal class IpWatchToggleOnClick(
    private val running: MutableState<Boolean>,
    private val autoEnabled: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val autoGate: IpAutoWatchGate,
    private val autoRun: MutableState<Boolean>,
    private val stopRequested: MutableState<Boolean>,
    private val assistant: AirplaneAssistant,
    private val ctx: Context,
    private val restoring: MutableState<Boolean>,
    private val nativeRadio: NativeRadio,
    private val lifecycle: Lifecycle,
    private val recovery: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val current: MutableState<String>,
    private val prefixes: MutableState<String>,
    private val log: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Because this branch checks running, a click during a search never starts a second one.
        if (running.value) {
            // Stopping a running search also disarms the automatic watch
            if (autoEnabled.value) {
                disarm(
                    preferences,
                    autoGate,
                    autoEnabled,
                    autoRun,
                    stopRequested,
                )
            }
            // This only sets the request flag. Running is not cleared here, so it stays true until
            // something else changes it.
            stopRequested.value = true
        } else {
            // Start gets the same flags the stop branch uses, so both paths act on one shared set
            // of states.
            start(assistant, ctx, running, restoring, nativeRadio, lifecycle, autoEnabled, stopRequested, recovery, notice, current, prefixes, log, autoRun,)
        }
    }
}
