package com.elvarex.cloudstream3.contentlayer.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs every [CatalogService.Work] step concurrently, waits until [ready]
 * reports true (or [deadlineMs] elapses), then cancels whatever work is
 * still in flight.
 */
internal suspend fun CoroutineScope.runWithin(
    jobs: List<CatalogService.Work<*>>,
    deadlineMs: Long,
    ready: () -> Boolean,
) {
    val launched = jobs.map { work -> launch { runWork(work) } }
    withTimeoutOrNull(deadlineMs) {
        // Stop waiting once ready, or once every launched job has finished.
        for (job in launched) {
            // Readiness is checked only between joins, so it is seen once the awaited job ends.
            if (ready()) break
            job.join()
        }
    }
    // Runs after an early break and after a timeout; cancelling finished jobs has no effect.
    launched.forEach { it.cancel() }
}
