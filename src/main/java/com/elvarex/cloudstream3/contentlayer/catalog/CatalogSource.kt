/*
 * Holds one provider's home section together with its row name and the section classifier's
 * result.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection

data class CatalogSource(
    val providerId: String,
    val providerName: String,
    val section: ProviderHomeSection,
    val rowName: String,
    val classification: SectionClassifier.Result,
)
