package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

/** Reads the cached anime home pages 1 and 2 as a pair. */
suspend fun cacheTaskHomes(ctx: Application) =
    AnimeTvContentCache.getHome(ctx, 1, "Anime") to
            AnimeTvContentCache.getHome(ctx, 2, "Anime")
