package com.elvarex.cloudstream3.contentlayer.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [CatalogService]'s jobs side by side in [scope] (each stores its result, then is marked
 * done), waits until all are done, [ready] says enough is in, or [deadlineMs] passes, and cancels
 * the jobs still running then.
 */
internal object CatalogParallelDispatcher {
    suspend fun run(scope: CoroutineScope, jobs: List<CatalogService.Work<*>>, deadlineMs: Long, ready: (() -> Boolean)?) {
        val launched = jobs.map { work -> scope.launch { runWork(work) } }
        withTimeoutOrNull(deadlineMs) { awaitLaunched(ready, launched) }
        launched.forEach { it.cancel() }
    }
}
