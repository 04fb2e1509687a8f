package com.elvarex.cloudstream3.contentlayer.sources

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityLevel
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.ProviderCompatibility
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfBuiltInSources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The built-in sources as the app wires them: registered into APIHolder at start, wrapped for the
 * registry, searched and loaded against the stand-in sites (stubs/sites/titles.json).
 */
@RunWith(RobolectricTestRunner::class)
class BuiltInSourcesTest {
    /** A query per source that the stand-in data answers; sources searching by English names get those. */
    private val queries = listOf("TopCinema", "TukTuk", "EgyDead", "Shahid4u", "Lodynet", "Kartoney", "DimaToon",
        "ArabSeed", "Q-Drama", "DimaKids").associateWith { "بيت الأحلام" } + mapOf("VixSrc" to "Dream House", "ReCloud" to "Dream House")

    @Before
    fun startStandIns() = StubServer.start()

    private fun provider(name: String): MainApiContentProvider {
        val api = APIHolder.apis.withLock { APIHolder.apis.last { it.name == name } }
        return MainApiContentProvider(api)
    }

    @Test
    fun builtInsRegisterAsSupportedProviders() = runBlocking {
        val registry = ContentProviderRegistry()
        for (name in listOf("TopCinema", "TukTuk", "EgyDead", "Shahid4u", "Lodynet", "Kartoney", "DimaToon",
            "ArabSeed", "Q-Drama", "DimaKids", "VixSrc", "ReCloud")) {
            val provider = provider(name)
            val api = provider.unwrap()
            val verdict = ProviderCompatibility.classify(api.name, api.mainUrl, api.supportedTypes, provider.capabilities)
            assertEquals(name, CompatibilityLevel.SUPPORTED, verdict.level)
            registry.register(provider)
        }
        assertEquals(WolfBuiltInSources.ids, registry.enabledProviders().map { it.providerId })
    }

    /** Search, details and the first episode's links, each computed from the stand-in's data. */
    @Test
    fun eachSourceFindsLoadsAndLinksTitles() = runBlocking {
        for ((name, query) in queries) {
            val provider = provider(name)
            val hits = provider.searchAllKinds(query)
            assertTrue("$name search", hits.isNotEmpty())
            val details = provider.details(ProviderContentRef(provider.providerId, name, hits.first().url))
            assertTrue("$name episodes of ${hits.first().url}", (details?.episodes?.size ?: 0) >= 3)
            // Through the extractors where the page embeds a video host.
            val links = ArrayList<String>()
            assertTrue(name, provider.unwrap().loadLinks(details!!.episodes.first().data, false, {}) { links += it.url })
            assertTrue("$name links $links", links.isNotEmpty() && links.all { "dream-house-s1e1" in it })
            assertTrue("$name no match", provider.searchAllKinds("zzqx nothing").isEmpty())
            assertEquals("$name stays healthy", 0, provider.health().consecutiveFailures)
        }
    }
}
