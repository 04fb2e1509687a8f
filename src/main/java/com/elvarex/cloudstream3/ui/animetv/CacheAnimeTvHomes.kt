package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeResult

/**
 * Stores both home results in the content cache. Page 2 is only stored
 * when it has items, so an empty result keeps whatever was cached before.
 */
suspend fun cacheAnimeTvHomes(
        ctx: Application,
        result1: UnifiedHomeResult,
        result2: UnifiedHomeResult?,
) {
    // Page 1 is written even when it has no items, so it always replaces the earlier cached page
    // 1.
    AnimeTvContentCache.putHome(ctx, 1, "Anime", result1)
    if (result2 != null && result2.items.isNotEmpty()) {
        AnimeTvContentCache.putHome(ctx, 2, "Anime", result2)
    }
}
