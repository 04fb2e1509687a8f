package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * Drains [queue], reading the facts for each URL, publishing progress every
 * [RegionalIndex.progressEvery] items and persisting the exported index every
 * [RegionalIndex.persistEvery] items when it has changed.
 */
private suspend fun RegionalIndex.drainWorkerQueue(
    queue: Channel<String>,
    provider: ContentProvider,
    done: Ref.IntRef,
    persist: suspend (String) -> Unit,
) {
    for (url in queue) {
        readFacts(provider, url)
        // Workers share this counter, and the lock gives each one a distinct count, so every
        // multiple triggers publish or persist exactly once.
        val count = synchronized(lock) { ++done.element }
        if (count % progressEvery == 0) publish()
        if (count % persistEvery == 0) exportIfDirty()?.let { persist(it) }
    }
}
