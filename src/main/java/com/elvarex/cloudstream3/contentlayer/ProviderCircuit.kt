package com.elvarex.cloudstream3.contentlayer

import kotlin.time.TimeSource

/**
 * Per-provider circuit breaker (closed -> open -> half-open).
 *
 * This is a pragmatic circuit breaker for provider failure cooldowns:
 * - Closed: normal operation.
 * - Open: temporarily blocks the provider after repeated failures.
 * - Half-open: after the cooldown elapses, allows a single probe request; success closes the circuit,
 *   failure re-opens it with an exponentially-increasing backoff window.
 *
 * Thread-safe (synchronizes internal state).
 */
class ProviderCircuit(
    private val failureThreshold: Int = 5,
    private val baseOpenMs: Long = 20_000L,
    private val maxOpenMs: Long = 120_000L,
    private val nowMs: () -> Long = defaultClock(),
) {

    private var failures: Int = 0
    private var openUntil: Long = 0L
    private var trips: Int = 0
    private var probing: Boolean = false

    /**
     * A probe in flight still counts as open after the cooldown has elapsed.
     */
    fun isOpen(): Boolean = synchronized(this) { trips > 0 && (nowMs() < openUntil || probing) }

    val consecutiveFailures: Int
        get() = synchronized(this) { failures }

    /**
     * Returns true if the caller may attempt the provider right now.
     *
     * When the circuit is half-open (cooldown elapsed), only the first caller gets `true`;
     * all concurrent callers keep getting `false` until [onSuccess] or [onFailure] resolves.
     */
    fun allow(): Boolean =
        synchronized(this) {
            if (trips == 0) return@synchronized true
            val t = nowMs()
            if (t < openUntil) return@synchronized false
            if (probing) return@synchronized false
            probing = true
            true
        }

    fun onSuccess() =
        synchronized(this) {
            failures = 0
            trips = 0
            openUntil = 0L
            probing = false
        }

    fun onFailure() =
        synchronized(this) {
            val wasProbing = probing
            failures += 1
            // Only a failed probe, or reaching the threshold while closed, trips the circuit;
            // further failures while open leave the window unchanged.
            val shouldTrip = wasProbing || (trips == 0 && failures >= failureThreshold)
            probing = false
            if (!shouldTrip) return@synchronized
            // Exponential backoff with cap.
            val idx = trips.coerceAtMost(16)
            trips += 1
            // With the defaults the window doubles per trip (20s, 40s, 80s), then stays capped at
            // 120s. Capping idx at 16 bounds the shift.
            val multiplier = 1L shl idx
            val delay = (baseOpenMs * multiplier).coerceAtMost(maxOpenMs)
            openUntil = nowMs() + delay
        }

    /** Call when a probe was cancelled before resolving (so the next caller can probe). */
    fun onCancelled() =
        synchronized(this) {
            probing = false
        }

    fun reset() = onSuccess()

    companion object {
        private fun defaultClock(): () -> Long {
            // Monotonic time from construction, so wall-clock changes cannot shorten or extend a
            // cooldown.
            val start = TimeSource.Monotonic.markNow()
            return { start.elapsedNow().inWholeMilliseconds }
        }
    }
}
