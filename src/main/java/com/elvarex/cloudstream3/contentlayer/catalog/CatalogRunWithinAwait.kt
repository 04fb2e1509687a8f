package com.elvarex.cloudstream3.contentlayer.catalog

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitLaunched(ready: (() -> Boolean)?, launched: List<Job>) {
    if (ready == null) {
        joinLaunched(launched)
        return
    }
    // Wait in 100 ms slices until every job is done or ready() says enough results are in.
    while (true) {
        // The timeout cancels only this wait; the jobs keep running into the next slice.
        val finished = withTimeoutOrNull(100L) {
            joinLaunched(launched)
        }
        // The ready() check runs only after a slice, so an early return can lag up to 100 ms.
        if (finished != null || ready()) return
    }
}
