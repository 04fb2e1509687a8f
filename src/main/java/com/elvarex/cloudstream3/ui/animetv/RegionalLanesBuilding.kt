package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Reloads regional lanes whenever building changes to false, skipping the first value.
 */
internal suspend fun AnimeTvHomeViewModel.collectRegionalBuilding(building: Flow<Boolean>) {
    // For example, false, false, true, false becomes true, false here, so exactly one reload
    // happens.
    FalseOnlyFlow(building.distinctUntilChanged().drop(1))
        .collect(RegionalLanesCollector(this))
}
