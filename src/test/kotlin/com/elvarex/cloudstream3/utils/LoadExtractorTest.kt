/*
 * Registers an anonymous ExtractorApi in the global extractorApis list and calls loadExtractor on
 * several URLs to see which of them reach it. The @After step removes the extractor again so that
 * no other test sees it.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.SubtitleFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** loadExtractor picks the registered extractor by the URL's host. */
class LoadExtractorTest {
    /**
     * The extractor emits one VIDEO link, the input url with ".mp4" appended, so the emitted list
     * shows exactly which URL reached getUrl.
     */
    private val extractor = object : ExtractorApi() {
        override val name = "Embed"
        override val mainUrl = "https://www.embed.example"
        override suspend fun getUrl(
            url: String,
            referer: String?,
            subtitleCallback: (SubtitleFile) -> Unit,
            callback: (ExtractorLink) -> Unit,
        ) = callback(newExtractorLink(name, name, "$url.mp4", ExtractorLinkType.VIDEO))
    }

    @After
    fun unregister() {
        extractorApis.remove(extractor)
    }

    /** The links loadExtractor emitted for [url]; its result must say whether there were any. */
    private fun load(url: String): List<String> = runBlocking {
        val links = ArrayList<String>()
        val found = loadExtractor(url, null, {}) { links += it.url }
        // The url serves as the assertion message, and the Boolean result must match whether any
        // link was emitted.
        assertEquals(url, links.isNotEmpty(), found)
        links
    }

    @Test
    fun matchesHostAndSubdomainsOnly() {
        extractorApis += extractor
        assertEquals(listOf("https://embed.example/e/1.mp4"), load("https://embed.example/e/1"))
        assertTrue(load("https://cdn.embed.example/e/2").isNotEmpty())
        assertTrue(load("https://notembed.example/e/3").isEmpty())
        assertTrue(load("not a url").isEmpty())
    }

    @Test
    fun noRegisteredExtractorGivesFalse() = runBlocking {
        // Nothing is registered in this test, so no extractor can match.
        assertFalse(loadExtractor("https://embed.example/e/1", null, {}) {})
    }
}
