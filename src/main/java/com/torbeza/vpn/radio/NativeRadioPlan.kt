/*
 * Pure bit arithmetic with no I/O, for NativeRadio. It keeps the types both the original user mask
 * and the carrier mask allow, splits them into LTE and 3G families, and judges whether a mask may
 * be restored.
 */
package com.torbeza.vpn.radio

import android.telephony.TelephonyManager

/** Transition de préférence 4G/3G pure et testable. */
class NativeRadioPlan(
    /** Types réseau autorisés par l'utilisateur, mémorisés avant changement. */
    val original: Long,
    carrier: Long,
) {
    /**
     * For example, if the carrier excludes HSPAP, umts keeps only the other 3G bits present in
     * original.
     */
    private val common = original and carrier
    val lte = common and TelephonyManager.NETWORK_TYPE_BITMASK_LTE
    val umts = common and (TelephonyManager.NETWORK_TYPE_BITMASK_UMTS or
        TelephonyManager.NETWORK_TYPE_BITMASK_HSDPA or
        TelephonyManager.NETWORK_TYPE_BITMASK_HSUPA or
        TelephonyManager.NETWORK_TYPE_BITMASK_HSPA or
        TelephonyManager.NETWORK_TYPE_BITMASK_HSPAP)
    /**
     * Needs a positive original and at least one bit in each family.
     */
    val supported get() = original > 0 && lte != 0L && umts != 0L

    /** Action 2 : LTE seul ; action 3 : familles UMTS/HSPA seules. */
    fun mask(action: Int) = require(supported).let {
        when (action) {
            2 -> lte
            3 -> umts
            else -> throw IllegalArgumentException("Invalid radio action")
        }
    }

    /**
     * A target of 0 means none was recorded.
     */
    fun mayRestore(current: Long, target: Long) =
        current == original || (target != 0L && current == target)
}
