package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.utils.DataStoreHelper

fun DataStoreHelperBookmarkToUnified(bookmark: DataStoreHelper.BookmarkedData): UnifiedContent {
    // Stored content for this URL takes precedence, and none of the bookmark's own fields are
    // applied to it.
    WolfTitleRefs.restore(bookmark.url)?.let { return it }
    // Null or blank provider names become "unknown"; the source key turns "My Source" into
    // "my-source".
    val provider = bookmark.apiName?.ifBlank { "unknown" } ?: "unknown"
    val url = bookmark.url ?: ""
    val title = (bookmark.name ?: "").ifBlank { "Untitled" }
    // Without a bookmark id, the id comes from the URL hash, so bookmarks sharing a URL share an
    // id.
    val bookmarkId = "bm-${bookmark.id ?: url.hashCode()}"
    return UnifiedContent(
        id = bookmarkId,
        mediaKind = MediaKind.fromTvType(bookmark.type),
        titles = NormalizedTitles(display = title),
        posterUrl = bookmark.posterUrl,
        year = bookmark.year,
        providers = listOf(
            ProviderContentRef(
                providerId = provider.trim().lowercase().replace(Regex("\\s+"), "-").ifBlank { "unknown" },
                providerName = provider,
                url = url,
                nativeId = bookmark.id?.toString(),
            )
        ),
        mediaTypeLabel = bookmark.type?.name,
    )
}

fun DataStoreHelperResumeToUnified(resume: DataStoreHelper.ResumeWatchingResult): UnifiedContent {
    // Stored content for this URL wins over the resume data.
    WolfTitleRefs.restore(resume.url)?.let { return it }
    val provider = resume.apiName
    val seriesId = if (resume.url.isNotBlank()) {
        AnimeTvCanonicalIds.seriesId(resume.url, provider)
    } else {
        // With no URL, parentId is used, then the name hash, so same-named entries can collide.
        resume.parentId ?: resume.name.hashCode()
    }
    return UnifiedContent(
        id = "series-$seriesId",
        mediaKind = MediaKind.fromTvType(resume.type),
        titles = NormalizedTitles(display = resume.name),
        posterUrl = resume.posterUrl,
        providers = listOf(
            ProviderContentRef(
                providerId = provider.trim().lowercase().replace(Regex("\\s+"), "-"),
                providerName = provider,
                url = resume.url,
                nativeId = seriesId.toString(),
            )
        ),
        mediaTypeLabel = resume.type?.name,
    )
}

fun animeTvParentId(content: UnifiedContent): Int = ContentIds.legacyParentId(content)

fun animeTvIsFavorite(content: UnifiedContent, favoriteIds: Set<Int>, favoriteUrls: Set<String>): Boolean {
    if (animeTvParentId(content) in favoriteIds) return true
    if (content.id.hashCode() in favoriteIds) return true
    // Non-numeric native ids are skipped, and blank URLs never match a favorite URL.
    return content.providers.any { ref ->
        (ref.nativeId?.toIntOrNull()?.let { it in favoriteIds } == true) ||
            (ref.url.isNotBlank() && ref.url in favoriteUrls)
    }
}
