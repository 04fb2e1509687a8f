/*
 * Filters lazily: each collect call re-collects the upstream through a fresh FalseOnlyCollector,
 * and the flow holds no values of its own.
 */
package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps only building == false.
 */
internal class FalseOnlyFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FalseOnlyCollector(collector))
    }
}
