/*
 * Reloads the model's regional lanes on every emission, ignoring the Boolean value it receives.
 */
package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.FlowCollector

internal class RegionalLanesCollector(
    private val model: AnimeTvHomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.reloadRegionalLanes()
    }
}
