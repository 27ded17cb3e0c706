/*
 * Repeatedly triggers radio steps and waits, polling the current IP until it matches one of the
 * ranges, then returns that IP, or null once every cycle fails. Each cycle checks the IP before
 * and after reporting progress. Mode 0 calls step(0), then step(1). Mode 1 calls a single
 * alternating step. The cycle then waits while checking. Waits run in 250 ms ticks, so seconds * 4
 * ticks lasts that many seconds. If allowed turns false at any check, check throws
 * IllegalStateException and the search stops.
 */
package com.torbeza.vpn.radio

import com.torbeza.vpn.service.IpHunter

object RadioSearch {
    suspend fun run(
        mode: Int,
        seconds: Int,
        ranges: List<String>,
        readIp: () -> String?,
        allowed: () -> Boolean,
        step: suspend (Int) -> Unit,
        heartbeat: suspend () -> Unit,
        pause: suspend (Long) -> Unit,
        progress: (String) -> Unit,
        cycles: Int = 30,
    ): String? {
        // Any argument out of range throws IllegalArgumentException before any step runs.
        require(mode in 0..1 && seconds in 2..30 && cycles in 1..30 && ranges.isNotEmpty())
        repeat(cycles) { n ->
            checkActive(allowed)
            hit(readIp, ranges)?.let { return it }
            progress("Tentative ${n + 1} / $cycles")
            checkActive(allowed)
            hit(readIp, ranges)?.let { return it }
            if (mode == 0) {
                step(0)
                // This wait does not check the IP, so a match that appears between step(0) and
                // step(1) is only seen later.
                sleep(heartbeat, pause, allowed, readIp, ranges, seconds * 4, false)
                checkActive(allowed)
                step(1)
            } else {
                // Even cycles use step 3 and odd cycles use step 2, so n = 0 gives 3 and n = 1
                // gives 2.
                step(if (n % 2 == 0) 3 else 2)
            }
            sleep(heartbeat, pause, allowed, readIp, ranges, seconds * 4, true)?.let { return it }
            // When no IP is readable, the cycle waits another 120 ticks (30 s) while still
            // checking.
            if (readIp() == null) sleep(heartbeat, pause, allowed, readIp, ranges, 120, true)?.let { return it }
        }
        return null
    }

    private fun hit(readIp: () -> String?, ranges: List<String>) =
        readIp()?.takeIf { IpHunter.matches(it, ranges) }

    private fun checkActive(allowed: () -> Boolean) =
        check(allowed()) { "Recherche interrompue" }

    // Waits in 250 ms ticks, sending a heartbeat every fourth tick.
    private suspend fun sleep(
        heartbeat: suspend () -> Unit,
        pause: suspend (Long) -> Unit,
        allowed: () -> Boolean,
        readIp: () -> String?,
        ranges: List<String>,
        ticks: Int,
        checking: Boolean,
    ): String? {
        repeat(ticks) { i ->
            checkActive(allowed)
            if (checking) hit(readIp, ranges)?.let { return it }
            if (i % 4 == 0) heartbeat()
            pause(250)
        }
        // The final check catches a match that appeared during the last pause.
        return if (checking) hit(readIp, ranges) else null
    }
}
