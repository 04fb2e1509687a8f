/*
 * Fetches page 1 of a provider's home section through sectionPage, passing through a null result
 * unchanged.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

internal suspend fun CatalogService.fetchSectionPage(
    provider: ContentProvider,
    section: ProviderHomeSection,
): ProviderHomeSectionPage? = sectionPage(provider, section, 1)
