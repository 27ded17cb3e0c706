/*
 * Keeps the newest 500 redacted, timestamped messages in memory and appends each one to events.log
 * on a single background thread. init reloads up to 500 saved lines from that file. The deque is
 * the shared state and is locked on itself. add also forwards the redacted text to ClientJournal.
 */
package com.torbeza.vpn.service

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Redacted rolling event history, kept in memory and persisted to events.log. */
object EventLog {
    private val lines = ArrayDeque<String>()
    private var file: File? = null
    /**
     * SimpleDateFormat is not thread-safe, so add formats timestamps while holding a lock on it.
     */
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)
    // Single background writer keeps file writes ordered and off the caller's thread.
    private val disk = Executors.newSingleThreadExecutor { Thread(it, "kala-log").apply { isDaemon = true } }

    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "events.log")
        file = f
        synchronized(lines) {
            runCatching {
                if (f.exists()) f.readLines().takeLast(500).forEach(lines::addLast)
            }
        }
    }

    fun add(msg: String, now: Boolean = false) {
        val clean = Redactor.clean(msg)
        val line = synchronized(fmt) { fmt.format(Date()) + " " + clean }
        synchronized(lines) {
            // Dropping the oldest entry keeps the deque at no more than 500 lines.
            if (lines.size >= 500) lines.removeFirst()
            lines.addLast(line)
        }
        val persist = Runnable {
            file?.runCatching {
                // Once the file is larger than 150000 bytes, it is rewritten from the in-memory
                // lines, which shrinks it to at most 500 entries.
                if (length() > 150000L) writeText(synchronized(lines) { lines.joinToString("\n") } + "\n")
                else appendText(line + "\n")
            }
        }
        // When now is set, or the executor rejects the task, the write runs on the calling thread
        // instead.
        if (now) persist.run() else runCatching { disk.execute(persist) }.onFailure { persist.run() }
        runCatching { ClientJournal.offer(clean) }
    }

    fun clear() {
        synchronized(lines) {
            lines.clear()
            runCatching { file?.writeText("") }
        }
    }

    fun text(last: Int = 40): String = synchronized(lines) { lines.takeLast(last).joinToString("\n") }
}
