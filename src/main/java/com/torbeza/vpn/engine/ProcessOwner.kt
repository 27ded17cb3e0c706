/*
 * Tracks one process handle across start generations. begin takes a stamp, bumps the generation
 * and terminates the current handle, which it keeps as retiring. launch creates the next handle
 * only while that generation still matches and the retiring one is no longer alive. stop and abort
 * bump the generation so any pending launch fails its check.
 */
package com.torbeza.vpn.engine

/**
 * Owns the live process handle across start generations, keeping the
 * previous one until it is confirmed gone.
 */
internal class ProcessOwner<T>(
    private val alive: (T) -> Boolean,
    private val terminate: (T) -> Unit,
) {
    data class Start<T>(val generation: Long, val retiring: T?)

    private var current: T? = null
    private var retiring: T? = null
    private var generation = 0L

    private fun retireCurrent() {
        current?.let {
            retiring = it
            current = null
            terminate(it)
        }
    }

    @Synchronized
    fun stamp(): Long = generation

    @Synchronized
    fun begin(expected: Long): Start<T> {
        // A begin that was stamped before another begin or a stop throws here, so only one of two
        // racing starts can proceed.
        check(expected == generation) { "Démarrage remplacé ou annulé" }
        generation++
        retireCurrent()
        return Start(generation, retiring)
    }

    @Synchronized
    fun isCurrent(id: Long): Boolean = generation == id

    @Synchronized
    fun get(): T? = current

    /** Returns the process launched once the previous one is no longer alive. */
    @Synchronized
    fun launch(id: Long, create: () -> T): T {
        check(generation == id) { "Démarrage annulé" }
        val old = retiring
        // Throws rather than waiting, so a launch right after begin fails while the old process
        // has not yet exited.
        check(old == null || !alive(old)) { "Ancien moteur encore actif" }
        retiring = null
        check(current == null)
        return create().also { current = it }
    }

    @Synchronized
    fun stop() {
        generation++
        retireCurrent()
        retiring?.let { if (alive(it)) terminate(it) }
    }

    @Synchronized
    fun abort(id: Long) {
        if (generation == id) stop()
    }
}
