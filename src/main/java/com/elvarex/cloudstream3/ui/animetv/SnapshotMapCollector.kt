/*
 * Maps each LiveSnapshot to a triple of the index build time (null when there is no index), the
 * user state and the size of the health collection, then forwards it downstream.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.ui.wolf.live.LiveSnapshot
import com.elvarex.cloudstream3.ui.wolf.live.LiveUserState
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotMapCollector(
    private val collector: FlowCollector<Triple<Long?, LiveUserState, Int>>,
) : FlowCollector<LiveSnapshot> {
    override suspend fun emit(value: LiveSnapshot) {
        collector.emit(Triple(value.index?.builtAt, value.state, value.health.size))
    }
}
