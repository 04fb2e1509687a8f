/*
 * Checks WolfStableIds and ContentIds as stateless functions. It covers episode keys, the content
 * id and ordered alias list built from external ids, a unified id and extra aliases, and the
 * numeric legacy parent id read from a UnifiedContent.
 */
package com.elvarex.cloudstream3.contentlayer.ids

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The ids that watch progress, My List and account sync are keyed by. */
class IdRulesTest {
    @Test
    fun episodeKeysKeepSeasonAndEpisodeApart() {
        // The keys for season 1, episode 23 and season 12, episode 3 must differ, so a key cannot
        // be a plain concatenation of the two numbers.
        assertNotEquals(WolfStableIds.episodeKey(1, 23, false), WolfStableIds.episodeKey(12, 3, false))
        // A null season gives the same key as season 1, and the movie flag gives "movie" whatever
        // the numbers.
        assertEquals(WolfStableIds.episodeKey(1, 5, false), WolfStableIds.episodeKey(null, 5, false))
        assertEquals("movie", WolfStableIds.episodeKey(2, 5, true))
    }

    @Test
    fun stableIdPrefersTrustedExternalIdsAndKeepsWellFormedAliases() {
        val identity = WolfStableIds.of(ContentExternalIds(tmdbId = 4, imdbId = "123", malId = 5), "unified:ab12", listOf("wolf:local:9", "wolf:bad id!"))
        // mal wins over tmdb and imdb. The aliases run mal, tmdb, imdb (with "tt" added to the
        // bare 123), then the well-formed extra alias, then "unified:ab12" rewritten as
        // "wolf:ab12". The alias "wolf:bad id!" is dropped.
        assertEquals("mal:5", identity.contentId)
        assertEquals(listOf("mal:5", "tmdb:4", "imdb:tt123", "wolf:local:9", "wolf:ab12"), identity.aliases)
        assertEquals("imdb:tt123", WolfStableIds.of(ContentExternalIds(imdbId = "tt123"), "unified:ab12").contentId)
        // With no external ids and an empty unified id, the first extra alias becomes the content
        // id.
        assertEquals("wolf:title:x", WolfStableIds.of(ContentExternalIds(), "", listOf("wolf:title:x")).contentId)
        // A blank imdb id names no title, so unrelated titles do not share "imdb:tt".
        assertEquals(listOf("wolf:ab12"), WolfStableIds.of(ContentExternalIds(imdbId = " "), "unified:ab12").aliases)
    }

    @Test
    fun legacyParentIdReadsTheNumberOfLocalContentIds() {
        fun content(id: String, nativeId: String? = null) = UnifiedContent(id, MediaKind.TvSeries, NormalizedTitles(display = "T"),
            providers = listOf(ProviderContentRef("p", "P", "https://p/1", nativeId)))
        // The legacy id reads the trailing number of "series-42" or "bm-7" and prefers a numeric
        // provider nativeId, so 9 beats 42. An id with no number falls back to String.hashCode.
        assertEquals(42, ContentIds.legacyParentId(content("series-42")))
        assertEquals(7, ContentIds.legacyParentId(content("bm-7")))
        assertEquals(9, ContentIds.legacyParentId(content("series-42", nativeId = "9")))
        assertEquals("unified:ab12".hashCode(), ContentIds.legacyParentId(content("unified:ab12")))
    }
}
