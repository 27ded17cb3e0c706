/*
 * Runs the through-VPN performance test in a coroutine, showing progress text and appending its
 * results to shared Compose state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.perf.PerfTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PerfTestLaunchAction(
    private val scope: CoroutineScope,
    private val running: MutableState<String?>,
    private val results: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            running.value = "Test via le VPN…"
            // Progress messages from PerfTest overwrite running, and the returned lines are
            // appended, so results from earlier runs stay in the list.
            results.value = results.value + PerfTest.run(true) { running.value = it }
            // Null in running marks that no test is in progress.
            running.value = null
        }
    }
}
