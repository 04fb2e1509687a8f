/*
 * Calls ProviderCompatibility.classify with a name, a fixed URL, supported types and capabilities,
 * and reads the resulting level. It also builds minimal anonymous MainAPI objects to check the
 * provider id and capabilities that MainApiContentProvider derives from them.
 */
package com.elvarex.cloudstream3.contentlayer.sources

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.ProviderCapability.DETAILS
import com.elvarex.cloudstream3.contentlayer.ProviderCapability.EPISODES
import com.elvarex.cloudstream3.contentlayer.ProviderCapability.PLAYBACK
import com.elvarex.cloudstream3.contentlayer.ProviderCapability.SEARCH
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityLevel
import com.elvarex.cloudstream3.contentlayer.registry.ProviderCompatibility
import org.junit.Assert.assertEquals
import org.junit.Test

/** How the registry classifies a provider from its types and capabilities, and the id it gets. */
class RegistryClassificationTest {
    private val all = setOf(SEARCH, DETAILS, EPISODES, PLAYBACK)

    private fun level(types: Set<TvType>, caps: Set<com.elvarex.cloudstream3.contentlayer.ProviderCapability>, name: String = "Site") =
        ProviderCompatibility.classify(name, "https://site.example", types, caps).level

    @Test
    fun levelsFollowProtectionTypesAndCapabilities() {
        // An empty type set with all four capabilities counts as SUPPORTED.
        assertEquals(CompatibilityLevel.SUPPORTED, level(emptySet(), all))
        // The name alone makes this provider UNSUPPORTED, despite Movie and all four capabilities.
        assertEquals(CompatibilityLevel.UNSUPPORTED, level(setOf(TvType.Movie), all, name = "We Cima"))
        // Live and Music alone are UNSUPPORTED, but Live with Movie is SUPPORTED.
        assertEquals(CompatibilityLevel.UNSUPPORTED, level(setOf(TvType.Live, TvType.Music), all))
        assertEquals(CompatibilityLevel.SUPPORTED, level(setOf(TvType.Live, TvType.Movie), all))
        // Without PLAYBACK, SEARCH and DETAILS give CATALOG_ONLY with or without EPISODES. Without
        // SEARCH, PLAYBACK with DETAILS and EPISODES gives PLAYBACK_ONLY. PLAYBACK alone is
        // UNSUPPORTED.
        assertEquals(CompatibilityLevel.CATALOG_ONLY, level(setOf(TvType.Anime), setOf(SEARCH, DETAILS, EPISODES)))
        assertEquals(CompatibilityLevel.CATALOG_ONLY, level(setOf(TvType.Anime), setOf(SEARCH, DETAILS)))
        assertEquals(CompatibilityLevel.PLAYBACK_ONLY, level(setOf(TvType.Anime), setOf(DETAILS, EPISODES, PLAYBACK)))
        assertEquals(CompatibilityLevel.UNSUPPORTED, level(setOf(TvType.Anime), setOf(PLAYBACK)))
    }

    @Test
    fun providerIdsDashWhitespaceAndBuiltInsGetTheirCapabilities() {
        val plugin = object : MainAPI() { override var name = " Asia2tv  2 " }
        // The name is trimmed and lower-cased, and the run of spaces inside it becomes one dash.
        assertEquals("asia2tv-2", MainApiContentProvider(plugin).providerId)
        val builtIn = object : MainAPI() { override var name = "Q-Drama"; override val hasDownloadSupport = false }
        // The built-in "Q-Drama" gets DOWNLOAD on top of the four capabilities even though
        // hasDownloadSupport is false.
        assertEquals(all + com.elvarex.cloudstream3.contentlayer.ProviderCapability.DOWNLOAD, MainApiContentProvider(builtIn).capabilities)
    }
}
