/*
 * Receives speed-test progress callbacks and copies each value into Compose state holders supplied
 * by the caller, so any composition reading them recomposes as the test runs.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.Snapshot

import com.torbeza.vpn.perf.SpeedTest

/** Streams phase transitions, live throughput, ping and step results into Compose state. */
class SpeedTestListener(
    private val phase: MutableState<SpeedTest.Phase>,
    private val live: MutableDoubleState,
    private val elapsed: MutableLongState,
    private val ping: MutableState<Long>,
    private val downPeak: MutableState<Double?>,
    private val downAvg: MutableState<Double?>,
    private val upPeak: MutableState<Double?>,
    private val upAvg: MutableState<Double?>,
) : SpeedTest.Listener {
    // Every state write goes through a mutable snapshot that is applied at once,
    // whichever thread fires the callback.
    override fun onPhase(next: SpeedTest.Phase) {
        // Writing the phase and both resets in one snapshot means readers never see the new phase
        // alongside the previous phase's live speed or elapsed time.
        Snapshot.withMutableSnapshot {
            phase.value = next; live.value = 0.0; elapsed.value = 0L
        }
    }

    /**
     * totalMs is ignored; only the elapsed time is stored.
     */
    override fun onTick(elapsedMs: Long, totalMs: Long) {
        Snapshot.withMutableSnapshot {
            elapsed.value = elapsedMs
        }
    }

    override fun onLive(mbps: Double) {
        Snapshot.withMutableSnapshot {
            live.value = mbps
        }
    }

    override fun onPing(ms: Long) {
        Snapshot.withMutableSnapshot {
            ping.value = ms
        }
    }

    /**
     * A null peak or avg overwrites any earlier value with null.
     */
    override fun onStepDone(done: SpeedTest.Phase, peak: Double?, avg: Double?) {
        Snapshot.withMutableSnapshot {
            // Every phase other than DOWNLOAD is stored as an upload result.
            if (done == SpeedTest.Phase.DOWNLOAD) {
                downPeak.value = peak
                downAvg.value = avg
            } else {
                upPeak.value = peak
                upAvg.value = avg
            }
        }
    }
}
