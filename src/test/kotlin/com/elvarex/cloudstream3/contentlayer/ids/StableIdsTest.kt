package com.elvarex.cloudstream3.contentlayer.ids

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The ids watch progress, my list and account sync are keyed by. */
class StableIdsTest {
    @Test
    fun episodeKeysKeepSeasonAndEpisodeApart() {
        assertNotEquals(WolfStableIds.episodeKey(1, 23, false), WolfStableIds.episodeKey(12, 3, false))
        assertEquals("s1e4", WolfStableIds.episodeKey(null, 4, false))
        assertEquals("movie", WolfStableIds.episodeKey(1, 4, true))
    }

    @Test
    fun theBestTrustedExternalIdLeadsAndMalformedAliasesAreDropped() {
        val identity = WolfStableIds.of(ContentExternalIds(tmdbId = 9, imdbId = "123", malId = 5), "unified:ab12",
            listOf("wolf:local:7", "wolf:bad alias"))
        assertEquals("mal:5", identity.contentId)
        assertEquals(listOf("mal:5", "tmdb:9", "imdb:tt123", "wolf:local:7", "wolf:ab12"), identity.aliases)
        assertEquals("imdb:tt123", WolfStableIds.of(ContentExternalIds(imdbId = "tt123"), "unified:ab12").contentId)
        assertEquals(77, ContentIds.legacyParentId(UnifiedContent("mal:77", MediaKind.Anime, NormalizedTitles(display = "x"))))
    }
}
