/*
 * Forwards only false values to the wrapped collector and drops every true emission.
 */
package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.FlowCollector

internal class FalseOnlyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) collector.emit(value)
    }
}
