package com.elvarex.cloudstream3.contentlayer.schedule

// Wall-clock provider backed by the system clock.
internal object ScheduleClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch; it jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
