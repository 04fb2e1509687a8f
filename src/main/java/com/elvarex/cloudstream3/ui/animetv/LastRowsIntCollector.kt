/*
 * Ignores the emitted Int and calls the model's lastRows callback, if one is set.
 */
package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.FlowCollector

internal class LastRowsIntCollector(
    private val model: AnimeTvHomeViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.lastRows?.invoke()
    }
}
