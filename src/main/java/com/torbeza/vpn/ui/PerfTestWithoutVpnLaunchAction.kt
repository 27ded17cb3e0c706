/*
 * Runs the without-VPN performance test in a coroutine, reporting progress in running and adding
 * result lines to results.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.perf.PerfTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PerfTestWithoutVpnLaunchAction(
    private val scope: CoroutineScope,
    private val running: MutableState<String?>,
    private val results: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            running.value = "Test sans VPN…"
            // run(false) selects the no-VPN variant, and its lines are appended after any results
            // already held.
            results.value = results.value + PerfTest.run(false) { running.value = it }
            // Clearing running to null signals that the test has finished.
            running.value = null
        }
    }
}
