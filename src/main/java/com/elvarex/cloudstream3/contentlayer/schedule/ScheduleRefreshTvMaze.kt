package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Fetches TVmaze data for the due TVmaze identities, in parallel bounded by
// the gate and single-flighted per identity key.
internal suspend fun CoroutineScope.refreshTvMaze(
    service: ScheduleService,
    due: List<ScheduleIdentity>,
    gate: Semaphore,
): List<Unit> {
    // Only TVMAZE identities are fetched; ANILIST identities are ignored here.
    val work = due.filter { it.source == ScheduleSource.TVMAZE }
    // Results are Unit, so this only waits; awaitAll rethrows the first failed fetch.
    return work.map { identity ->
        async { gate.withPermit { service.once(identity.key) { service.fetchTvMaze(identity) } } }
    }.awaitAll()
}
