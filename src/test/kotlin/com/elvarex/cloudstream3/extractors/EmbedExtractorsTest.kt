/*
 * Runs every registered extractor against the StubServer's embed pages and expects each to return
 * exactly one playable link. StubServer.start runs before each test so that the hosts answer. load
 * collects what loadExtractor passes to its last callback and pairs it with the call's Boolean
 * result.
 */
package com.elvarex.cloudstream3.extractors

import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.extractorApis
import com.elvarex.cloudstream3.utils.loadExtractor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The registered extractors read the embed pages of the video-host stand-in. */
// Under Robolectric like the other stand-in tests, so all share one StubServer (one bind of port 443).
@RunWith(RobolectricTestRunner::class)
class EmbedExtractorsTest {
    @Before
    fun startStandIn() = StubServer.start()

    private fun load(url: String): Pair<Boolean, List<ExtractorLink>> = runBlocking {
        val links = ArrayList<ExtractorLink>()
        // The pair is built only after the suspending call returns, so the list already holds
        // every link by then; the other lambda discards what it receives.
        loadExtractor(url, "https://site.example/", {}) { links += it } to links
    }

    @Test
    fun eachHostsEmbedPageGivesItsPlayableLink() = runBlocking {
        // The count is fixed at 11, so adding or removing an extractor fails here until the number
        // is changed.
        assertEquals(11, extractorApis.size)
        for (api in extractorApis) {
            val host = api.mainUrl.removePrefix("https://")
            val (found, links) = load("https://$host/e/ep-7")
            assertTrue(host, found)
            assertEquals(host, listOf("https://$host/v/ep-7.wav"), links.map { it.url })
            assertEquals(api.name, links.single().source)
            // The link is fetched, and its body must begin with the RIFF header of a WAV file.
            assertTrue(host, app.get(links.single().url).text.startsWith("RIFF"))
        }
    }

    @Test
    fun removedVideoGivesNoLink() {
        // The removed video's page yields a false result and no links.
        assertEquals(false to emptyList<ExtractorLink>(), load("https://voe.sx/e/removed"))
    }
}
