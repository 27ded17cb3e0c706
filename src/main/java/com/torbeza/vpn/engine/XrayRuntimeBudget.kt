package com.torbeza.vpn.engine

import com.torbeza.vpn.model.Protocol

/**
 * Nombre de workers du cœur Xray : 4 en mode performance (sans multiplexage, appareil non
 * « low RAM », au moins 6 cœurs, au moins 3 GiB de RAM, VLESS/VMess), 2 sinon.
 */
object XrayRuntimeBudget {
    fun workers(
        protocol: Protocol,
        mux: Boolean,
        processors: Int,
        lowRam: Boolean,
        totalRamBytes: Long,
    ): Int {
        val performance = !mux && !lowRam && processors >= 6
        val enoughRam = totalRamBytes >= 3L * 1024 * 1024 * 1024
        val vlessOrVmess = protocol == Protocol.VLESS || protocol == Protocol.VMESS
        return if (performance && enoughRam && vlessOrVmess) 4 else 2
    }
}
