/*
 * Checks two sets of catalog rules with plain assertions. The first is SectionClassifier, which
 * turns a provider id, a row name and a media kind into a Result carrying a category, region or
 * genre, or an ignored flag. The second is each library's plan for a CatalogQuery. A plan is a
 * Routes list of paths, UseHome or Unsupported. The last check confirms that a LibraryCatalog
 * combined with another library can still find every one of the named ids.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerIndex
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerLibrary
import org.junit.Assert.assertEquals
import org.junit.Test

/** How rows are classified into lanes and how each library plans a browse. */
class CatalogRulesTest {
    private val classifier = SectionClassifier()

    /**
     * The cast throws ClassCastException when a plan is UseHome or Unsupported, so call this only
     * where Routes is expected.
     */
    private fun paths(plan: LibraryPlan) = (plan as LibraryPlan.Routes).routes.map { it.path }

    @Test
    fun rowNamesLandInOneLanePerWorld() {
        assertEquals(SectionClassifier.Result(CatalogCategory.RECENTLY_ADDED), classifier.classify("akwam", "أحدث المسلسلات", MediaKind.TvSeries))
        assertEquals(CatalogRegion.ARABIC, classifier.classify("akwam", "مسلسلات عربية", MediaKind.TvSeries).region)
        assertEquals(CatalogGenre.DRAMA, classifier.classify("akwam", "مسلسلات دراما", MediaKind.TvSeries).genre)
        // The kind passed is Anime, yet the row name "Action Movies" still yields the MOVIES
        // category.
        assertEquals(CatalogCategory.MOVIES, classifier.classify("x", "Action Movies", MediaKind.Anime).category)
        // A "Continue Watching" row is flagged ignored instead of being given a lane.
        assertEquals(true, classifier.classify("x", "Continue Watching", MediaKind.Anime).ignored)
    }

    @Test
    fun librariesPlanRoutesOrDeclineTheQuery() {
        val akwam = AkwamLibrary(2025)
        assertEquals(listOf("/series?section=0&category=23&rating=0&year=0&language=0&formats=0&quality=0"),
            paths(akwam.plan(CatalogQuery(MediaKind.TvSeries, CatalogCategory.GENRE, genre = CatalogGenre.DRAMA))))
        // Region and year fill separate parameters of one path: year=2010, with the Korean region
        // carried as language=12. Every other parameter stays 0.
        assertEquals(listOf("/movies?section=0&category=0&rating=0&year=2010&language=12&formats=0&quality=0"),
            paths(akwam.plan(CatalogQuery(MediaKind.Movie, CatalogCategory.REGION, region = CatalogRegion.KOREAN, year = 2010))))
        // A query for year 1985 alone is declined with Unsupported, not answered with an empty
        // route list.
        assertEquals(LibraryPlan.Unsupported, akwam.plan(CatalogQuery(MediaKind.Movie, year = 1985)))
        // A free-text series query falls back to the home page, while the same text for Anime is
        // declined.
        assertEquals(LibraryPlan.UseHome, akwam.plan(CatalogQuery(MediaKind.TvSeries, query = "x")))
        assertEquals(LibraryPlan.Unsupported, akwam.plan(CatalogQuery(MediaKind.Anime, query = "x")))

        val cima = CimaClubLibrary(2025)
        assertEquals(listOf("/genre/دراما/"), paths(cima.plan(CatalogQuery(MediaKind.Movie, genre = CatalogGenre.DRAMA))))
        assertEquals(listOf("/release-year/2004/"), paths(cima.plan(CatalogQuery(MediaKind.Movie, year = 2004))))
        // CimaClubLibrary plans one facet at a time. Genre alone or year alone gives one path, but
        // both together give Unsupported.
        assertEquals(LibraryPlan.Unsupported, cima.plan(CatalogQuery(MediaKind.Movie, genre = CatalogGenre.DRAMA, year = 2004)))

        val slayer = AnimeSlayerLibrary(AnimeSlayerIndex({ 2025 }))
        // One year query fans out into three relative routes, series, movies and specials, in that
        // order, each carrying year=2020.
        assertEquals(listOf("series?year=2020", "movies?year=2020", "specials?year=2020"), paths(slayer.plan(CatalogQuery(MediaKind.Anime, year = 2020))))
        assertEquals(LibraryPlan.Unsupported, slayer.plan(CatalogQuery(MediaKind.Anime, genre = CatalogGenre.ACTION)))

        val catalog = LibraryCatalog.default(2025) + AnimeSlayerLibrary(AnimeSlayerIndex({ 2025 }))
        // Filtering the ids through catalog.of keeps only those that resolve, so equality with the
        // full list proves that none returned null.
        assertEquals(listOf("akwam", "cimaclub", "animeslayer"), listOf("akwam", "cimaclub", "animeslayer").filter { catalog.of(it) != null })
    }
}
