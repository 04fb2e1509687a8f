package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleTitle
import com.elvarex.cloudstream3.mainPageOf
import java.time.Instant
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The content services as ContentLayerBootstrap wires them, over the built-in sources the app
 * registers at start and the stand-in sites (stubs/sites/titles.json, stubs/schedule/shows.json).
 */
@RunWith(RobolectricTestRunner::class)
class ContentServicesTest {
    @Before
    fun startStandIns() = StubServer.start()

    private val bootstrap = ContentLayerBootstrap

    /** "بيت الأحلام" (Dream House) as the grouped search the search screen runs returns it. */
    private suspend fun dreamHouse(): UnifiedContent {
        // Syncing first makes the registry match the current APIHolder.apis, whatever an earlier
        // test left there.
        bootstrap.syncFromCloudStream("test")
        // The progressive search emits partial results; last() waits for the final update, which
        // must be marked done.
        val update = bootstrap.searchService.searchGroupedProgressive("بيت الأحلام").last()
        assertTrue(update.done)
        // single fails on no match and on two groups with this display title, so the title must
        // have merged into exactly one TvSeries group.
        return update.result.byKind[MediaKind.TvSeries].orEmpty().single { it.titles.display == "بيت الأحلام" }
    }

    @Test
    fun searchMergesATitleHeldBySeveralSitesIntoOneGroup() = runBlocking {
        val ids = dreamHouse().providers.map { it.providerId }
        assertTrue(ids.toString(), ids.containsAll(listOf("topcinema", "tuktuk", "egydead", "arabseed")))
        assertEquals(bootstrap.registry.enabledProviders().size, bootstrap.lastSyncResult!!.registeredCount)
    }

    @Test
    fun detailsMergeEpisodesAcrossSourcesAndPlaybackFollowsPreference() = runBlocking {
        val details = bootstrap.detailsService.load(dreamHouse())
        assertTrue(details.diagnostics.providersLoaded.size >= 4)
        val first = details.episodes.first { it.season == 1 && it.number == 1 }
        val second = details.episodes.first { it.season == 2 && it.number == 2 }
        assertTrue(first.providers.map { it.providerId }.distinct().size >= 4 && second.providers.size >= 2)
        // Fewer merged episodes than raw references means that episodes listed by several sources
        // were folded together.
        assertTrue(details.diagnostics.mergedEpisodeCount < details.diagnostics.rawEpisodeRefs)
        // With tuktuk preferred, it comes first, and the ordering keeps every source of the
        // episode, dropping none.
        val candidates = bootstrap.playbackSelector.selectAllOrdered(first, listOf("tuktuk"))
        assertEquals("tuktuk", candidates.first().providerId)
        assertEquals(first.providers.size, candidates.size)
    }

    /** A plugin whose home page lists what a stand-in site finds for the section's word. */
    private class HomePlugin(private val site: MainAPI, override var name: String) : MainAPI() {
        override val hasMainPage = true
        override val supportedTypes = site.supportedTypes
        override val mainPage = mainPageOf("بيت" to "Latest")
        override suspend fun getMainPage(page: Int, request: MainPageRequest) =
            HomePageResponse(listOf(HomePageList(request.name, site.search(request.data).orEmpty())))
    }

    @Test
    fun homeMergesTheRowsOfTwoPlugins() = runBlocking {
        val sites = APIHolder.apis.withLock { APIHolder.apis.filter { it.name == "TopCinema" || it.name == "TukTuk" } }
        val plugins = sites.map { HomePlugin(it, "${it.name} Home") }
        // The plugins join the process-wide list under its lock; finally takes them out again, so
        // later tests see only the built-in sources.
        APIHolder.apis.withLock { APIHolder.apis.addAll(plugins) }
        try {
            bootstrap.syncFromCloudStream("test")
            val home = bootstrap.homeService.loadHome(1, MediaKind.TvSeries)
            val merged = home.items.single { it.titles.display == "بيت الأحلام" }.providers.map { it.providerId }
            // The assertion expects the ids topcinema-home and tuktuk-home for the names TopCinema
            // Home and TukTuk Home.
            assertTrue(merged.toString(), merged.containsAll(listOf("topcinema-home", "tuktuk-home")))
        } finally {
            APIHolder.apis.withLock { APIHolder.apis.removeAll(plugins) }
        }
    }

    /** [at] is one of the weekly slots from [firstIso] on, and the first one after now. */
    private fun assertNextWeeklySlot(firstIso: String, at: Long?) {
        val week = 7 * 86_400_000L
        assertEquals(0L, (at!! - Instant.parse(firstIso).toEpochMilli()) % week)
        assertTrue(at - System.currentTimeMillis() in 1..week)
    }

    @Test
    fun upcomingEpisodeDatesComeFromTheScheduleStandIns() = runBlocking {
        bootstrap.syncFromCloudStream("test")
        // Wraps the first group of the given kind whose display title equals the query; the !!
        // fails if the search found no group of that kind.
        suspend fun found(query: String, kind: MediaKind) = ScheduleTitle.of(
            bootstrap.searchService.searchGroupedProgressive(query).last().result.byKind[kind]!!.first { it.titles.display == query })
        val series = found("Dream House", MediaKind.TvSeries)
        val anime = found("Forest Knights", MediaKind.Anime)
        assertTrue(bootstrap.schedule.refresh(listOf(series, anime), "test"))
        // TVmaze: of the two shows named Dream House, the one running since 1998 (7001), weekly from 2026-01-06 18:00 UTC.
        val next = bootstrap.schedule.upcoming(series)!!
        assertEquals(7001, next.showId)
        assertNextWeeklySlot("2026-01-06T18:00:00Z", next.airsAtMs)
        // Episode n airs n - 1 weeks after the first slot; episode 3, for example, would air 14
        // days after it.
        assertEquals(next.airsAtMs, Instant.parse("2026-01-06T18:00:00Z").toEpochMilli() + (next.episode!! - 1) * 7 * 86_400_000L)
        // AniList: Forest Knights' next episode is the fifth (the sites hold four), weekly from 2026-01-03 15:00 UTC.
        val airing = bootstrap.schedule.upcoming(anime)!!
        assertEquals(5, airing.episode)
        assertNextWeeklySlot("2026-01-03T15:00:00Z", airing.airsAtMs)
    }
}
