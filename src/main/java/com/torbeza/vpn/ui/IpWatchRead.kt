/*
 * Wraps IpWatchSearch.readIp as a no-argument function returning String?, holding
 * the last-value holder, context, current state, formatter and log so a caller can run the read
 * later with a bare invoke().
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

internal class IpWatchRead(
    private val last: Ref.ObjectRef<String?>,
    private val ctx: Context,
    private val current: MutableState<String?>,
    private val fmt: SimpleDateFormat,
    private val log: MutableState<List<String>>
) : () -> String? {
    override fun invoke(): String? {
        return IpWatchSearch.readIp(
            last,
            ctx,
            current,
            fmt,
            log
        )
    }
}
