/*
 * Operations a provider can declare in its capabilities set.
 */
package com.elvarex.cloudstream3.contentlayer

enum class ProviderCapability {
    SEARCH,
    HOME,
    DETAILS,
    EPISODES,
    PLAYBACK,
    DOWNLOAD
}
