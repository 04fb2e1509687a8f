/*
 * Checks rules used on details pages, with no network. MediaTypeEvidence labels a title.
 * KindResolver picks a MediaKind, and SiteTitleCleaner checks whether a URL names another title.
 * PlayableContent filters items, and UnifiedSearchService.exactTitlesFirst orders them.
 * PlaybackProviderSelector merges episode lists and orders watch sources, and EpisodeSeasonRepair
 * corrects seasons. Every input is built inline; the episodes helper makes bare UnifiedEpisode
 * values from numbers.
 */
package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability.PLAYBACK
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.contentlayer.normalize.EpisodeSeasonRepair
import com.elvarex.cloudstream3.contentlayer.normalize.KindResolver
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.playback.PlaybackProviderSelector
import com.elvarex.cloudstream3.contentlayer.search.UnifiedSearchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What kind a title is, how a details page labels it, what may be shown and in what order. */
class ClassificationRulesTest {
    private fun episodes(vararg numbers: Int) = numbers.map { UnifiedEpisode(it) }

    @Test
    fun movieLabelsBecomeSeriesOnlyWithSeveralEpisodeNumbers() {
        // A "Movie" label under LoadKind.TvSeries becomes TvSeries with the distinct numbers 1 and
        // 2. The repeated numbers 1 and 1 keep it Movie.
        assertEquals("TvSeries", MediaTypeEvidence.label("Movie", LoadKind.TvSeries, episodes(1, 2)))
        assertEquals("Movie", MediaTypeEvidence.label("Movie", LoadKind.TvSeries, episodes(1, 1)))
        // AnimeMovie stays as it is under LoadKind.Movie even with two distinct numbers. Under
        // LoadKind.Anime it becomes Anime.
        assertEquals("AnimeMovie", MediaTypeEvidence.label("AnimeMovie", LoadKind.Movie, episodes(1, 2)))
        assertEquals("Anime", MediaTypeEvidence.label("AnimeMovie", LoadKind.Anime, episodes(1, 2)))
    }

    @Test
    fun kindComesFromTitleThenUrlThenDeclaredType() {
        val title = SiteTitleCleaner.clean("Dream House")
        val supported = setOf(MediaKind.Movie, MediaKind.TvSeries)
        // The same declared TvType.Movie resolves to TvSeries when the URL has a /series/ segment,
        // and to Movie without one.
        assertEquals(MediaKind.TvSeries, KindResolver.resolve(TvType.Movie, title, "https://s/series/dream", null, supported))
        assertEquals(MediaKind.Movie, KindResolver.resolve(TvType.Movie, title, "https://s/dream", null, supported))
        // The supported set has no Anime, and a declared Anime with a plain URL resolves to
        // TvSeries.
        assertEquals(MediaKind.TvSeries, KindResolver.resolve(TvType.Anime, title, "https://s/dream", null, supported))
    }

    @Test
    fun aUrlNamingAnotherDubbedTitleCannotVouchForTheCardsSeason() {
        val card = SiteTitleCleaner.clean("Dream House Dubbed")
        // The slug names a different dubbed title, so it cannot vouch for the card's season. A
        // slug carrying the card's own title does not count as another title.
        assertTrue(SiteTitleCleaner.urlNamesOtherTitle("https://s/series/star-road-dubbed-season-2/", card))
        assertFalse(SiteTitleCleaner.urlNamesOtherTitle("https://s/series/dream-house-dubbed-season-2/", card))
    }

    @Test
    fun onlyPlayableSourcesShowAndExactTitlesComeFirst() {
        fun content(title: String, provider: String) =
            UnifiedContent(title, MediaKind.Anime, NormalizedTitles(display = title), providers = listOf(ProviderContentRef(provider, provider, "https://$provider/$title")))
        val items = listOf(content("Dream House 2", "recloud"), content("Dream House", "recloud"), content("Dream House", "animeslayer"))
        // Three items go in and two come out, in input order. Only one of the two entries whose id
        // is "Dream House" survives.
        assertEquals(listOf("Dream House 2", "Dream House"), PlayableContent.visible(items).map { it.id })
        // The item whose title matches the query "dream house" moves ahead of "Dream House 2".
        assertEquals(listOf("Dream House", "Dream House 2"), UnifiedSearchService().exactTitlesFirst("dream house", PlayableContent.visible(items)).map { it.id })
    }

    @Test
    fun episodeListsMergeBySeasonAndNumberAndWatchOrderFollowsPreference() {
        fun ref(p: String, season: Int, ep: Int) = ProviderEpisodeRef(p, p, "$p-$season-$ep", episode = ep, season = season, capabilities = setOf(PLAYBACK))
        val selector = PlaybackProviderSelector()
        // Provider a lists season 1 episode 1 and season 2 episode 1, while b lists season 1
        // episode 1. Merging by season and episode gives (1,1) with two providers and (2,1) with
        // one.
        val merged = selector.mergeEpisodeLists(mapOf("a" to listOf(ref("a", 1, 1), ref("a", 2, 1)), "b" to listOf(ref("b", 1, 1))))
        assertEquals(listOf(1 to 2, 2 to 1), merged.map { it.season to it.providers.size })
        // The preference list ["b"] puts b ahead of a in the watch order for the first merged
        // episode.
        assertEquals(listOf("b", "a"), selector.sourcesFor(merged.first(), listOf("b")).watch.map { it.providerId })
    }

    @Test
    fun aPageSeasonsTensGivenToItsEpisodesIsRepairedToThePageSeason() {
        val episodes = (1..2).map { ProviderEpisodeRef("a", "a", "a-$it", episode = it, season = 30) }
        // Both episodes are tagged season 30 on a page whose URL and page season say 31, and both
        // come back as 31.
        assertEquals(listOf(31, 31), EpisodeSeasonRepair.repair(episodes, "https://a.io/series-31/", 31).map { it.season })
    }
}
