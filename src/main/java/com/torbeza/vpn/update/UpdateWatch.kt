/*
 * Tells the update banner when the default network changes, and how long to wait before the
 * next check: long after a reliable answer, backing off after failed ones.
 */
package com.torbeza.vpn.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object UpdateWatch {
    fun networkChanges(ctx: Context): Flow<Unit> = callbackFlow {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(Unit) }
            override fun onLost(network: Network) { trySend(Unit) }
        }
        cm?.registerDefaultNetworkCallback(callback)
        awaitClose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }

    /** Milliseconds until the next check; unreliableChecks counts consecutive unreliable checks (0..5). */
    fun nextDelay(reliable: Boolean, privateChannel: Boolean, unreliableChecks: Int): Long = when {
        reliable -> 6 * 3_600_000L
        privateChannel -> 60_000L
        else -> 30_000L shl unreliableChecks.coerceIn(0, 5)
    }
}
