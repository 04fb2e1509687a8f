/*
 * Turns a regional status collector into an Int collector by forwarding only each status's version
 * number downstream.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.regional.RegionalStatus
import kotlinx.coroutines.flow.FlowCollector

internal class RegionalStatusVersionMapper(private val downstream: FlowCollector<Int>) : FlowCollector<RegionalStatus> {
    override suspend fun emit(value: RegionalStatus) {
        downstream.emit(value.version)
    }
}
