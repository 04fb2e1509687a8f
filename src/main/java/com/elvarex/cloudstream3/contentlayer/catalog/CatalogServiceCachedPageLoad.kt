package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import kotlinx.coroutines.coroutineScope

// Any failure while loading yields null instead of propagating.
internal suspend fun CatalogService.loadPageOrNull(
    load: suspend () -> ProviderHomeSectionPage,
): ProviderHomeSectionPage? = coroutineScope {
    // load never returns null, so null here always means it threw.
    runCatching { load() }.getOrNull()
}
