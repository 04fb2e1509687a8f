/*
 * Wraps the view model's loadRegionalLanes call as a suspending extension task, passing the
 * application through.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

suspend fun AnimeTvHomeViewModel.loadRegionalLanesTask(
        ctx: Application
): List<AnimeTvHomeViewModel.RegionalLane> = loadRegionalLanes(ctx)
