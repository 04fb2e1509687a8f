/*
 * Exposes one page of a provider's home section through CatalogService by handing the section and
 * page number straight to the provider's homeSection call.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

suspend fun CatalogService.sectionPage(
    provider: ContentProvider,
    section: ProviderHomeSection,
    page: Int,
): ProviderHomeSectionPage = provider.homeSection(section, page)
