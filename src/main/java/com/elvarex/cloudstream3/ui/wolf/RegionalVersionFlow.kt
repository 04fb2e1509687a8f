/*
 * Exposes a regional status flow as a flow of version numbers, subscribing to the source anew
 * through the mapper on each collection.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.regional.RegionalStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RegionalVersionFlow(private val source: Flow<RegionalStatus>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(RegionalStatusVersionMapper(collector))
    }
}
