package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Resolves every eligible title that still needs it (stated id or matchable
// title), in parallel bounded by the gate and single-flighted per title key.
internal suspend fun CoroutineScope.refreshEligible(
    service: ScheduleService,
    eligible: List<ScheduleTitle>,
    gate: Semaphore,
): List<Unit> {
    // Titles with neither a stated id nor a matchable title are skipped here.
    val work = eligible.filter {
        service.needsResolve(it) && (service.hasStatedId(it) || ScheduleMatcher.titleMatchable(it))
    }
    return work.map { title ->
        async {
            // The permit is held around once(), so a duplicate for the same key still takes a gate
            // slot; awaitAll rethrows the first failure.
            gate.withPermit { service.once("id:${title.key}") { service.resolve(title) } }
        }
    }.awaitAll()
}
