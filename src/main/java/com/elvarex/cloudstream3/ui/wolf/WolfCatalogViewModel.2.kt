package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvResumeSelector
import com.elvarex.cloudstream3.ui.animetv.animeTvIsFavorite

/**
 * The completed flag falls back to false if the completion check throws, so one bad entry still
 * yields a card.
 */
internal fun UnifiedContent.toCatalogCard(favoriteIds: Set<Int>, favoriteUrls: Set<String>): AnimeTvCard =
    AnimeTvCard(
        id = id,
        title = titles.display,
        posterUrl = WolfArtwork.posterFor(this),
        section = year?.toString(),
        year = year,
        unified = this,
        isFavorite = animeTvIsFavorite(this, favoriteIds, favoriteUrls),
        isCompleted = runCatching { AnimeTvResumeSelector.isCompletedMovie(this) }.getOrDefault(false)
    )
