package com.elvarex.cloudstream3.contentlayer

/** One lazily-loadable "View more" catalog (a provider's manifest-discovered list). */
data class ProviderHomeSection(
    val providerId: String,
    val providerName: String,
    /** Human label — the main-page row name (e.g. "Trending"). */
    val name: String,
    val data: String,
    val horizontalImages: Boolean = false,
    /** Manifest order within the provider. */
    val index: Int = 0,
)
