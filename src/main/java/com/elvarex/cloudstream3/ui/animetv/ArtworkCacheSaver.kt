package com.elvarex.cloudstream3.ui.animetv

import android.app.Application
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.ui.wolf.WolfArtwork
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogCache

/** Stores the loaded details' poster in the artwork cache and persists the caches. */
internal class ArtworkCacheSaver(
    private val ctx: Application,
    private val loaded: UnifiedDetails,
) {
    suspend operator fun invoke() {
        WolfArtwork.restore(ctx)
        // Uses the details' poster when it is non-null, and otherwise falls back to the content's
        // own poster URL.
        WolfArtwork.remember(loaded.content, loaded.posterUrl ?: loaded.content.posterUrl)
        WolfArtwork.save(ctx)
        WolfCatalogCache.saveKindMemory(ctx)
    }
}

/** Keeps the loaded details' artwork for the screens that show it offline: [ArtworkCacheSaver]. */
internal suspend fun prepareDownloads(ctx: Application, loaded: UnifiedDetails) = ArtworkCacheSaver(ctx, loaded)()
