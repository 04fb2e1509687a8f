package com.elvarex.cloudstream3.ui.wolf

import android.app.Application
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Backfills artwork for [items], then for any list queued in [WolfCatalogViewModel.pendingArtwork]
 * meanwhile, one after another. Tiles are repainted as posters arrive.
 */
internal suspend fun backfillArtworkLoop(
    model: WolfCatalogViewModel,
    items: List<UnifiedContent>,
    ctx: Application,
) {
    var next: List<UnifiedContent>? = items
    while (next != null) {
        val batch: List<UnifiedContent> = next
        // Failures are swallowed so queued lists still get backfilled.
        runCatching { WolfArtwork.backfill(ctx, batch) { model.refreshTiles() } }
        next = model.pendingArtwork
        // Taking and clearing the queue ends the loop when nothing was queued.
        model.pendingArtwork = null
    }
}
