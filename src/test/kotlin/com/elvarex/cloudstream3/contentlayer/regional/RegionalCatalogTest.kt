/*
 * Builds a RegionalIndex for the akwam and qdrama sources and refreshes both from the
 * StandInProviders registry, keeping each index's saved text. It then browses the GULF_SERIES
 * collection through a CatalogService built on a RegionalCatalog. Fresh indexes restored from the
 * saved text must give the same items with no refresh, so restore stands in for refresh.
 */
package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.StandInProviders
import com.elvarex.cloudstream3.contentlayer.catalog.AkwamLibrary
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Arab and Gulf catalogue: Akwam's and Q-Drama's shelves indexed from the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class RegionalCatalogTest {
    /**
     * akwam is the primary index and qdrama is passed through extra. The lambda supplies the year
     * value the catalog receives.
     */
    private fun service(akwam: RegionalIndex, qdrama: RegionalIndex) =
        CatalogService(regional = RegionalCatalog(akwam, { 2026 }, extra = listOf(qdrama)))

    @Test
    fun gulfSeriesMergeBothSourcesFromTheirStatedFactsAndSurviveARestore() = runBlocking {
        val registry = StandInProviders.registry()
        val akwam = RegionalIndex(RegionalSource.akwam(AkwamLibrary(2026)))
        val qdrama = RegionalIndex(RegionalSource.qdrama())
        assertTrue(akwam.needsRefresh())
        val saved = HashMap<String, String>()
        // Each refresh returns true and hands its serialized state to the callback, which stores
        // it in saved under the source id.
        assertTrue(akwam.refresh(registry) { saved["akwam"] = it } && qdrama.refresh(registry) { saved["q-drama"] = it })
        assertFalse(akwam.needsRefresh())

        val page = service(akwam, qdrama).browse(CatalogQuery.of(CatalogCollection.GULF_SERIES))
        val title = page.items.single()
        assertEquals("بيت الأحلام", title.titles.display)
        assertEquals(setOf("akwam", "q-drama"), title.providers.map { it.providerId }.toSet())
        // The one merged title is counted once for KUWAIT and once as classic.
        assertEquals(1 to 1, page.regional!!.countries.toMap().getValue(ArabCountry.KUWAIT) to page.regional!!.classic)
        // The only title is counted as classic, so the MODERN era filter leaves no items.
        assertTrue(service(akwam, qdrama).browse(CatalogQuery.of(CatalogCollection.GULF_SERIES, era = CatalogEra.MODERN)).items.isEmpty())

        val restoredAkwam = RegionalIndex(RegionalSource.akwam(AkwamLibrary(2026))).apply { restore(saved["akwam"]) }
        val restoredQdrama = RegionalIndex(RegionalSource.qdrama()).apply { restore(saved["q-drama"]) }
        assertEquals(page.items, service(restoredAkwam, restoredQdrama).browse(CatalogQuery.of(CatalogCollection.GULF_SERIES)).items)
    }
}
