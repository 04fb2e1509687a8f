/*
 * Walks one provider source: a walk with a route uses walkRoute, otherwise walkHome, which alone
 * gets the query and accept filter.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind

internal suspend fun CatalogService.walkProviderSource(
    walk: CatalogService.WalkProgress,
    maxSectionPages: Int,
    primaryKind: MediaKind,
    query: CatalogQuery,
    accept: (SectionClassifier.Result, String) -> Boolean,
) {
    val r = walk.route
    if (r != null) walkRoute(walk, maxSectionPages, primaryKind)
    else walkHome(walk, maxSectionPages, query, accept)
}
