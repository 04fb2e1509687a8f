package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Enforces a minimum interval between calls of a client. */
internal class RateGate(private val intervalMs: Long) {
    private val mutex = Mutex()
    private var last = 0L

    /** Epoch millis before which no call passes, in addition to the minimum interval. */
    @Volatile
    var blockedUntil = 0L

    /** Waits for the gate under the lock, then runs [block] outside of it. */
    suspend fun <T> pass(block: suspend () -> T): T {
        mutex.withLock {
            val wait = maxOf(last + intervalMs, blockedUntil) - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            last = System.currentTimeMillis()
        }
        // Runs unlocked, so calls start at least intervalMs apart but may overlap; a slow block
        // never delays the next start.
        return block()
    }
}
