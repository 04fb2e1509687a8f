package com.elvarex.cloudstream3.contentlayer.cartoons

import com.elvarex.cloudstream3.contentlayer.StandInProviders
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.catalog.AkwamLibrary
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogService
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.RegionalIndex
import com.elvarex.cloudstream3.contentlayer.regional.RegionalSource
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonProvider
import com.elvarex.cloudstream3.contentlayer.sources.kartoney.KartoneyProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Classic dubbed cartoons: Akwam's dubbed shelves joined with the built-in cartoon sites' listings. */
@RunWith(RobolectricTestRunner::class)
class CartoonCatalogTest {
    /**
     * Makes a new index on each call, so the restore below starts from nothing that the refresh
     * filled in.
     */
    private fun index() = CartoonIndex(RegionalIndex(RegionalSource.akwamCartoons(AkwamLibrary(2026))),
        listOf(MainApiContentProvider(KartoneyProvider()), MainApiContentProvider(DimaToonProvider())))

    /**
     * The catalog gets the year 2026 from a fixed lambda, matching AkwamLibrary(2026) in index().
     */
    private suspend fun classics(index: CartoonIndex) =
        CatalogService(cartoons = CartoonCatalog(index, { 2026 })).browse(CatalogQuery.of(CatalogCollection.CLASSIC_CARTOONS)).items

    @Test
    fun classicsJoinAkwamAndTheSitesAndSurviveARestore() = runBlocking {
        val registry = StandInProviders.registry()
        val index = index()
        var akwamSaved: String? = null
        var sitesSaved: String? = null
        // Both refreshes must succeed, and each hands its state to its callback, which keeps it
        // for the restore.
        assertTrue(index.akwam.refresh(registry) { akwamSaved = it } && index.refreshSites(registry) { sitesSaved = it })
        val items = classics(index)
        // Forest Knights (1987) is on Akwam's dubbed shelf and on both sites; Dream House is dated
        // by Kartoney's "90s"; Moon Journey ("00s") straddles the 2005 cutoff, so it is no classic.
        assertEquals(listOf("فرسان الغابة", "بيت الأحلام"), items.map { it.titles.display })
        // The first item lists Akwam, then the two sites in the order the index was given them.
        assertEquals(listOf("akwam", "kartoney", "dimatoon"), items.first().providers.map { it.providerId })

        val restored = index().apply {
            akwam.restore(akwamSaved)
            restoreSites(sitesSaved)
        }
        // Equal items show that the saved strings alone rebuild the same catalog, with no refresh.
        assertEquals(items, classics(restored))
    }
}
