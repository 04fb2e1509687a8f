/*
 * Runs CatalogService over the registry from StandInProviders and the default LibraryCatalog,
 * under Robolectric, with runBlocking driving the suspend calls. The landing call builds lanes
 * from provider sections and adds facets and discovery tiles. The browse call turns a CatalogQuery
 * into library routes and walks them page by page. The cache test wraps one provider to count
 * libraryPage calls and moves a TestTimeSource forward to check the page time-to-live and
 * invalidate. The registry and service fields are lazy, so each test instance builds them on first
 * use.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.StandInProviders
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TestTimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog as the app builds it from the registered providers, against the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class CatalogServiceTest {
    private val registry by lazy { StandInProviders.registry() }
    private val service by lazy { CatalogService(registry, libraries = LibraryCatalog.default(2026)) }

    private fun titles(items: List<com.elvarex.cloudstream3.contentlayer.model.UnifiedContent>) = items.map { it.titles.display }

    @Test
    fun landingLanesComeFromTheProvidersSections() = runBlocking {
        val landing = service.landing(MediaKind.TvSeries, forceRefresh = false)
        assertEquals(listOf("Akwam"), landing.providers)
        val lanes = landing.lanes.associateBy { it.key }
        // Lane keys are lower-case category names, and region lanes carry a "region:" prefix
        // before the region name.
        assertEquals(listOf("recently_added", "region:arabic"), landing.lanes.map { it.key })
        assertEquals(listOf("بيت الأحلام"), titles(lanes.getValue("region:arabic").items))
        assertEquals(listOf("akwam"), lanes.getValue("region:arabic").items.single().providers.map { it.providerId })
        // Akwam's library adds its genres, regions and years to the lanes' facets and tiles.
        assertTrue(CatalogGenre.DRAMA in landing.facets.genres && 1998 in landing.facets.years)
        // Discovery tiles come in the order region, genre, year.
        assertEquals(listOf(DiscoveryKind.REGION, DiscoveryKind.GENRE, DiscoveryKind.YEAR), landing.discovery.map { it.kind })
    }

    @Test
    fun browseWalksLibraryRoutesPageByPage() = runBlocking {
        assertEquals(listOf("بيت الأحلام"),
            titles(service.browse(CatalogQuery(MediaKind.TvSeries, CatalogCategory.GENRE, genre = CatalogGenre.DRAMA)).items))
        assertEquals(listOf("رحلة القمر"), titles(service.browse(CatalogQuery(MediaKind.Movie, year = 2004)).items))
        // A year with no listings gives an empty item list, not a failure.
        assertTrue(service.browse(CatalogQuery(MediaKind.Movie, year = 1999)).items.isEmpty())
        // The stand-in lists one card a page: page 2 holds page 1's items first and ends the walk.
        val first = service.browse(CatalogQuery(MediaKind.TvSeries))
        val second = service.browse(CatalogQuery(MediaKind.TvSeries, page = 2))
        assertTrue(first.hasNext && !second.hasNext)
        assertEquals(first.items, second.items.take(first.items.size))
    }

    @Test
    fun pagesAreSharedCachedUntilTheirTtlAndDroppedByInvalidate() = runBlocking {
        val akwam = registry.get("akwam")!!
        var loads = 0
        // Delegation with "by akwam" forwards every ContentProvider member except libraryPage. The
        // counter is raised in also, after the delegate returns, so a load that throws is not
        // counted.
        val counting = object : ContentProvider by akwam {
            override suspend fun libraryPage(route: LibraryRoute, page: Int) = akwam.libraryPage(route, page).also { loads++ }
        }
        val clock = TestTimeSource()
        // A fresh registry holds only the counting wrapper, so every page load passes through it.
        // The one-minute pageTtl and the test clock decide when a cached page expires.
        val service = CatalogService(ContentProviderRegistry().apply { register(counting) }, pageTtl = 1.minutes,
            timeSource = clock, libraries = LibraryCatalog.default(2026))
        val query = CatalogQuery(MediaKind.Movie, year = 2004)
        // Three concurrent browses and one later browse leave loads at 1. Concurrent callers share
        // one load, and the later caller is served from the cache.
        List(3) { async { service.browse(query) } }.awaitAll()
        service.browse(query)
        assertEquals(1, loads)
        // Moving the clock two minutes, past the one-minute TTL, makes the next browse load again,
        // so loads goes from 1 to 2.
        clock += 2.minutes
        service.browse(query)
        assertEquals(2, loads)
        // invalidate drops cached pages before their TTL runs out. The next browse loads again (3)
        // and still returns items.
        service.invalidate()
        assertFalse(service.browse(query).items.isEmpty())
        assertEquals(3, loads)
    }
}
