/*
 * A coroutine exception handler that writes each uncaught error to EventLog. It logs the class's
 * simple name and message, then up to four stack frames, each on an indented "at" line.
 */
package com.torbeza.vpn.service

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The caller supplies the key, which is passed to the base context element.
 */
class TunnelExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /** Journalise la classe, le message et au plus 4 lignes de pile. */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        EventLog.add("Erreur interne : ${exception.javaClass.simpleName}: ${exception.message}")
        // If the trace has fewer than four frames, all of them are logged. A null message prints
        // as "null".
        for (line in exception.stackTrace.take(4)) {
            EventLog.add("  at $line")
        }
    }
}
