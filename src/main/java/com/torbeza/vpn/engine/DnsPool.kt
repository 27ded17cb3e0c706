/*
 * Runs blocking lookups on at most two daemon threads and merges concurrent requests for the same
 * key into one task. resolve waits up to a timeout for the result, while refresh starts the same
 * work without waiting. inFlight is guarded by the instance monitor and holds each task until it
 * finishes.
 */
package com.torbeza.vpn.engine

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class DnsPool {
    /**
     * With zero core threads, at most two threads and a SynchronousQueue that buffers nothing, a
     * third concurrent task is rejected instead of queued; idle threads exit after 30 s.
     */
    private val pool = ThreadPoolExecutor(
        0,
        2,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { Thread(it, "kala-dns").apply { isDaemon = true } },
    )
    private val inFlight = HashMap<String, FutureTask<String?>>()

    // Shares one running task per key; the task removes itself from inFlight when done.
    @Synchronized
    private fun submit(key: String, work: () -> String?): FutureTask<String?>? {
        // For a duplicate key the existing task is returned and the new work lambda is ignored.
        inFlight[key]?.let { return it }
        lateinit var task: FutureTask<String?>
        task = FutureTask(Callable {
            try { work() } finally {
                // The entry is removed only if it is still this task, so a newer task for the same
                // key is never evicted; `this` is the pool instance, the same monitor that submit
                // uses.
                synchronized(this) { if (inFlight[key] === task) inFlight.remove(key) }
            }
        })
        inFlight[key] = task
        return try {
            pool.execute(task)
            task
        } catch (_: RejectedExecutionException) {
            // Rejection happens when both threads are busy; removing the entry lets a later call
            // try again.
            inFlight.remove(key)
            null
        }
    }

    /**
     * Rejection, timeout, an exception in work and interruption all yield null; after a timeout
     * the task keeps running and stays shared.
     */
    fun resolve(key: String, timeoutMs: Long, work: () -> String?): String? = try {
        submit(key, work)?.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
        null
    }

    /**
     * The result is discarded, and if the pool rejects the task, nothing runs and no error is
     * reported.
     */
    fun refresh(key: String, work: () -> String?) {
        submit(key, work)
    }
}
