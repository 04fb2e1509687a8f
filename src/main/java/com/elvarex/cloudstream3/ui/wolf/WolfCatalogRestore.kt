/*
 * Restores kind memory and artwork, then WolfRegional state outside the Anime world, or
 * WolfCartoons and WolfAnimeSlayer state within it.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.app.Application
import com.elvarex.cloudstream3.contentlayer.MediaKind

private fun WolfCatalogViewModel.restore(ctx: Application) {
    WolfCatalogCache.restoreKindMemory(ctx)
    WolfArtwork.restore(ctx)
    if (world != MediaKind.Anime) WolfRegional.restore(ctx) else {
        WolfCartoons.restore(ctx)
        WolfAnimeSlayer.restore(ctx)
    }
}
