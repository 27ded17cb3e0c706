/*
 * Connectivity probe outcome whose text form shows status, detail and elapsed milliseconds.
 */
package com.torbeza.vpn.engine

/** Résultat d'une sonde de connectivité. */
data class ProbeResult(val ok: Boolean, val ms: Long, val detail: String) {
    override fun toString() =
        if (ok) "OK ($ms ms)" else  "ÉCHEC : $detail ($ms ms)"
}
