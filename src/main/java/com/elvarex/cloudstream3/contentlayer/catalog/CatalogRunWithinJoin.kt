/*
 * Suspends the caller until every launched job has completed.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/**
 * An empty list returns at once.
 */
internal suspend fun joinLaunched(launched: List<Job>) {
    launched.joinAll()
}
