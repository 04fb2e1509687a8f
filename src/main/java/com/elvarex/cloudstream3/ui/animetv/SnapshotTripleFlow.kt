/*
 * Exposes a LiveSnapshot flow as a flow of (build time, user state, health count) triples by
 * collecting the upstream through SnapshotMapCollector on each collect call. It emits one triple
 * per snapshot, in upstream order.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.ui.wolf.live.LiveSnapshot
import com.elvarex.cloudstream3.ui.wolf.live.LiveUserState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotTripleFlow(
    private val upstream: Flow<LiveSnapshot>,
) : Flow<Triple<Long?, LiveUserState, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<Long?, LiveUserState, Int>>) {
        upstream.collect(SnapshotMapCollector(collector))
    }
}
