/*
 * Runs a work block, storing its result before marking it done.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

internal suspend fun <T> runWork(job: CatalogService.Work<T>) {
    job.result = job.block()
    job.done = true
}
