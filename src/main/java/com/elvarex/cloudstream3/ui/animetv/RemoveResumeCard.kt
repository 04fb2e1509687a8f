package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.utils.DataStoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes the card's titles out of Continue Watching and rebuilds Home's rows. */
internal suspend fun removeResumeCard(card: AnimeTvCard, vm: AnimeTvHomeViewModel) {
    withContext(Dispatchers.IO) { card.resumeParentIds.forEach(DataStoreHelper::removeLastWatched) }
    vm.refreshUserState()
}
