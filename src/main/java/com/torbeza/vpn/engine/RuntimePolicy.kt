/*
 * Derives the worker count, GC percentage, memory limit in MiB and P0 eligibility from the
 * protocol, the MUX setting and a device snapshot, plus a short French reason for the result.
 */
package com.torbeza.vpn.engine

import com.torbeza.vpn.model.Protocol

/**
 * Pure P1 budget rules kept separate from Android framework facts.
 */
internal object RuntimePolicy {
    private const val GIB = 1024L * 1024 * 1024

    data class Device(
        val cores: Int,
        val total: Long,
        val available: Long,
        val lowRam: Boolean,
        val lowMemory: Boolean,
        val powerOk: Boolean,
    )

    data class Budget(
        val workers: Int,
        val gc: Int,
        val memoryMiB: Int,
        val p0: Boolean,
        val reason: String,
    )

    fun choose(
        protocol: Protocol,
        mux: Boolean,
        compatibleP0: Boolean,
        d: Device,
    ): Budget {
        val protocolOk = protocol == Protocol.VLESS || protocol == Protocol.VMESS
        val resourcesOk = protocolOk && d.cores >= 6 &&
            d.total >= 3L * GIB &&
            !d.lowRam && !d.lowMemory
        /**
         * With MUX on, P1 also needs compatibleP0, so an incompatible MUX transport drops to 2
         * workers even on a strong device.
         */
        val p1 = resourcesOk && d.powerOk && (!mux || compatibleP0)
        val p0 = p1 && mux && compatibleP0
        /**
         * Example: P1 eligible with 6 GiB total and 2 GiB available gives 4 workers, gc 100 and
         * 128 MiB; with only 0.5 GiB available it keeps 4 workers but gets gc 50 and 80 MiB.
         */
        val capable = p1 && d.total >= 4L * GIB && d.available >= GIB
        return Budget(
            workers = if (p1) 4 else 2,
            gc = if (capable) 100 else 50,
            memoryMiB = if (capable) 128 else 80,
            p0 = p0,
            reason = when {
                // Conditions are tested in this order, so the first failing one names the reason.
                !protocolOk -> "protocole historique"
                mux && !compatibleP0 -> "transport historique"
                !resourcesOk -> "ressources insuffisantes"
                !d.powerOk -> "énergie ou température"
                !mux -> "MUX désactivé"
                else -> "éligible"
            },
        )
    }
}
