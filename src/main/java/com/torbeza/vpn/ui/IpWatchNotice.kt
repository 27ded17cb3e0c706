/*
 * Turns a message into a (String) -> Unit handler. The handler passes the message to
 * rememberIpWatchSetNotice with notice, then appends it to log through rememberIpWatchAppend using
 * fmt.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat

internal class IpWatchNotice(
    private val notice: MutableState<String?>,
    private val fmt: SimpleDateFormat,
    private val log: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(str: String) {
        rememberIpWatchSetNotice(notice, str)
        rememberIpWatchAppend(
            fmt,
            log,
            str
        )
    }
}
