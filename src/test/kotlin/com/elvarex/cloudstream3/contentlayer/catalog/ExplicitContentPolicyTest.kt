/*
 * Calls ExplicitContentPolicy directly. The reason helper wraps a title, plot, tags, URL and tmdb
 * id into Signals and returns the verdict's reason, which is null when the title passes. Each
 * blocked case switches on a single signal, so the reason it names is tied to that signal. The
 * observeRows test shows that the policy remembers URLs taken from rows it classes as adult, and
 * that this memory changes later verdicts.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeRow
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which titles the explicit-content policy blocks, and why. */
@RunWith(RobolectricTestRunner::class)
class ExplicitContentPolicyTest {
    private fun reason(title: String, plot: String? = null, tags: List<String> = emptyList(), url: String? = null, tmdb: Int? = null) =
        ExplicitContentPolicy.verdict(ExplicitContentPolicy.Signals(NormalizedTitles(display = title), url = url,
            ids = ContentExternalIds(tmdbId = tmdb), tags = tags, plot = plot)).reason

    @Test
    fun ordinaryTitlesPassAndEachSignalNamesItsReason() {
        assertNull(reason("بيت الأحلام", plot = "عائلة تنتقل إلى بيت قديم.", tags = listOf("دراما"), url = "https://ak.sv/series/1/dream-house"))
        // The title's first word only starts with a blocked-looking run of letters, and
        // isProhibited is false, so matching is not a plain substring test.
        assertFalse(ExplicitContentPolicy.isProhibited("Sextant Voyage"))
        assertEquals("phrase", reason("Night XXX Party"))
        assertEquals("plot", reason("ليلة", plot = "عرض للكبار فقط"))
        assertEquals("tag", reason("Show", tags = listOf("Adult Movies")))
        assertEquals("url", reason("Show", url = "https://site.example/adults/show-1"))
        // The denylist checks report their own reasons: one for a tmdb id and one for a title.
        // These are separate from the word-based reasons.
        assertEquals("denylist_tmdb", reason("Show", tmdb = 27063))
        assertEquals("denylist_title", reason("Monamour"))
        // ASCII section words count only at a word start.
        assertFalse(ExplicitContentPolicy.isAdultSection("Badultery Stories"))
    }

    @Test
    fun adultRowsAreRememberedButNotUrlsAlsoShownElsewhere() {
        // Each hit gets its URL and display title from the same slug.
        fun hit(slug: String) = ProviderSearchHit("site", "Site", "https://site.example/watch/$slug", titles = NormalizedTitles(display = slug))
        ExplicitContentPolicy.observeRows("أقسام", listOf(
            ProviderHomeRow("للكبار", listOf(hit("hidden-title"), hit("shared-title"))),
            ProviderHomeRow("دراما", listOf(hit("shared-title"))),
        ))
        // The "?x=1" query string does not stop the match. A URL seen only in the adult row still
        // gives harvest_url.
        assertEquals("harvest_url", reason("Plain", url = "https://site.example/watch/hidden-title?x=1"))
        // shared-title also appears in an ordinary row, so its URL is not remembered and the
        // verdict is null.
        assertNull(reason("Plain", url = "https://site.example/watch/shared-title"))
    }
}
