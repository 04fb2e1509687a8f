/*
 * Four-way classification of how far a provider is compatible.
 */
package com.elvarex.cloudstream3.contentlayer.registry

enum class CompatibilityLevel {
    SUPPORTED,
    CATALOG_ONLY,
    PLAYBACK_ONLY,
    UNSUPPORTED
}
