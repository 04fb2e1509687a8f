/*
 * Wraps the view model's loadWorldLanes call as a suspending extension task, passing the
 * application through.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

suspend fun AnimeTvHomeViewModel.loadWorldLanesTask(
        ctx: Application
): List<AnimeTvHomeViewModel.WorldLane> = loadWorldLanes(ctx)
