/*
 * Builds the Boolean callback that ipWatchRun hands to AirplaneAssistant.set. For action 0 it
 * answers false when a stop condition applies or when the mobile addresses do not settle on one
 * non-matching entry, and true otherwise.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.telephony.SubscriptionManager
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.service.IpHunter

internal class IpWatchMayContinue(
    private val action: Int,
    private val sub: Int,
    private val stopRequested: MutableState<Boolean>,
    private val autoRun: MutableState<Boolean>,
    private val autoEnabled: MutableState<Boolean>,
    private val ctx: Context,
    private val wanted: List<String>
) : () -> Boolean {
    override fun invoke(): Boolean {
        var result = true
        // Action 1 skips every check and always yields true.
        if (action != 1) {
            // Gives false if rememberIpWatchStopRequested reports true for stopRequested, if
            // rememberIpWatchAutoMayContinue refuses, or if the default data subscription is no
            // longer sub.
            if (!rememberIpWatchStopRequested(stopRequested)
                && rememberIpWatchAutoMayContinue(
                    autoRun,
                    autoEnabled,
                    ctx
                )
                && SubscriptionManager.getDefaultDataSubscriptionId() == sub
            ) {
                // A null list gives false and more than one address gives false, while an empty
                // list leaves result true.
                val list = rememberIpWatchMobileIps(ctx)
                if (list != null) {
                    if (list.size <= 1) {
                        if (list.isNotEmpty()) {
                            val iterator = list.iterator()
                            while (true) {
                                if (!iterator.hasNext()) {
                                    return result
                                }
                                // With exactly one address, a match against wanted gives false and
                                // a miss gives true. For example, one address that
                                // IpHunter.matches accepts returns false.
                                if (IpHunter.matches(iterator.next(), wanted)) {
                                    break
                                }
                            }
                            result = false
                        }
                    } else {
                        result = false
                    }
                } else {
                    result = false
                }
            } else {
                result = false
            }
        }
        return result
    }
}
