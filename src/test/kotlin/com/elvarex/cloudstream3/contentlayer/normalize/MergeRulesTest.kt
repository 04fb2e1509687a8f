/*
 * Feeds synthetic ProviderSearchHit values to DuplicateMatcher.group and compares the resulting
 * groups as sets of provider id sets, so neither group order nor hit order affects the result. The
 * hit helper stores the lower-cased title as the English title, and by default derives each URL
 * from the title's hashCode. The second test also runs toUnifiedContent on a merged group to check
 * the provider entries it keeps.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import org.junit.Assert.assertEquals
import org.junit.Test

/** How DuplicateMatcher merges hits of several sources into one title, and what it keeps apart. */
class MergeRulesTest {
    private fun hit(
        provider: String, title: String, year: Int? = null, kind: MediaKind = MediaKind.TvSeries,
        mal: Int? = null, season: Int? = null, url: String = "https://$provider.example/${title.hashCode()}",
    ) = ProviderSearchHit(provider, provider, url, mediaKind = kind, titles = NormalizedTitles(english = title.lowercase(), display = title),
        year = year, externalIds = ContentExternalIds(malId = mal), season = season)

    private fun groups(vararg hits: ProviderSearchHit) =
        DuplicateMatcher.group(hits.toList()).map { g -> g.hits.map { it.providerId }.toSet() }.toSet()

    @Test
    fun oneKindCloseYearsAndATitleOrASharedIdMerge() {
        // The same title in 1998 and 1999, of the same kind, merges into one group, while 2003
        // stays alone. The Anime hit with the same title and year stays apart by kind. Two Anime
        // hits with different titles join through the shared mal id 5.
        assertEquals(setOf(setOf("topcinema", "tuktuk"), setOf("egydead"), setOf("recloud"), setOf("vixsrc", "plugin")), groups(
            hit("topcinema", "Dream House", 1998), hit("tuktuk", "Dream House", 1999),
            hit("egydead", "Dream House", 2003),
            hit("recloud", "Dream House", 1998, MediaKind.Anime),
            hit("vixsrc", "Yume no Ie", 1998, MediaKind.Anime, mal = 5), hit("plugin", "Dream Home", 1999, MediaKind.Anime, mal = 5),
        ))
    }

    @Test
    fun seasonPagesOfGeneralArchivesJoinOneFamilyAndSourcesCountOncePerSeason() {
        val hits = listOf(hit("topcinema", "Dream House", url = "https://a/1"), hit("topcinema", "Dream House", url = "https://a/2"),
            hit("lodynet", "Dream House s2", season = 2), hit("lodynet", "Dream House s3", season = 3))
        val group = DuplicateMatcher.group(hits).single()
        val content = DuplicateMatcher.toUnifiedContent(group)
        // The two season-less topcinema pages collapse into one entry, given season 1. lodynet
        // keeps one entry for season 2 and one for season 3.
        assertEquals(listOf("topcinema" to 1, "lodynet" to 2, "lodynet" to 3), content.providers.map { it.providerId to it.season })
        // Without a later season, season-less pages of two titles stay apart.
        assertEquals(2, DuplicateMatcher.group(listOf(hit("topcinema", "Dream House"), hit("lodynet", "Moon Journey"))).size)
    }
}
