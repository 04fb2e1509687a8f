/*
 * Fetches page 1 of a home section through CatalogService.sectionPage; a null page is passed back
 * to the caller unchanged.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

internal suspend fun CatalogService.sectionJobPage(
    provider: ContentProvider,
    section: ProviderHomeSection,
): ProviderHomeSectionPage? = sectionPage(provider, section, 1)
