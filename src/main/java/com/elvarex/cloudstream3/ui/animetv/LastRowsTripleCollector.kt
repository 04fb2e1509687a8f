/*
 * Uses each emitted triple purely as a trigger: the values are discarded and the model's lastRows
 * callback runs when it is non-null.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.ui.wolf.live.LiveUserState
import kotlinx.coroutines.flow.FlowCollector

internal class LastRowsTripleCollector(
    private val model: AnimeTvHomeViewModel,
) : FlowCollector<Triple<Long?, LiveUserState, Int>> {
    override suspend fun emit(value: Triple<Long?, LiveUserState, Int>) {
        model.lastRows?.invoke()
    }
}
