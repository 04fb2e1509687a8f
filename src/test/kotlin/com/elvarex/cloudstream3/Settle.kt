package com.elvarex.cloudstream3

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Test-side: runs the main looper in 50 ms steps, pausing [pauseMs] of wall time between them (the
 * work runs on background threads), until [until] holds; fails after [steps] steps.
 */
fun settleLooper(steps: Int = 900, pauseMs: Long = 10, until: () -> Boolean) {
    repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (runCatching(until).getOrDefault(false)) return
        Thread.sleep(pauseMs)
    }
    throw AssertionError("timed out")
}
