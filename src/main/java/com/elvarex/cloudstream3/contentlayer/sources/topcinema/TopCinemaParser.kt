/*
 * Turns fetched TopCinema HTML into plain data: listing cards, a show page's details, episodes and
 * season links, and a wrapper page's servers and iframe URLs. Each function parses its own string
 * with Jsoup, so the calls can be made in any order and share no state except the compiled digits
 * regex. Only cards and page resolve links against the given base URL. The server and iframe
 * functions return raw attribute values. Card, episode and season lists drop repeated URLs and
 * keep the first one.
 */
package com.elvarex.cloudstream3.contentlayer.sources.topcinema

import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Pure parsers for TopCinema HTML. No network; the caller fetches the pages
 * and feeds the responses in (listing `.Small--Box`, series page `.allepcont` /
 * `section.allseasonss` / `.story`, watching wrapper servers + player iframe).
 */
object TopCinemaParser {

    /** Listing/search cards: `.Posts--List .Small--Box` blocks. */
    fun cards(html: String, baseUrl: String): List<EpisodeCards.Card> {
        val doc = Jsoup.parse(html, baseUrl)
        // The second selector also matches boxes already matched inside the list, so the same card
        // can come back twice; distinctBy on url removes those repeats.
        val boxes = doc.select(".Posts--List .Small--Box, .Small--Box")
        return boxes.mapNotNull { box ->
            val a = box.selectFirst("a[href]") ?: return@mapNotNull null
            val url = a.absUrl("href")
            if (url.isBlank()) return@mapNotNull null
            // The link's title attribute is used first, then the text of h3 or .title; a card with
            // no title is dropped.
            val title = a.attr("title").ifBlank {
                box.selectFirst("h3, .title")?.text().orEmpty()
            }.trim()
            if (title.isBlank()) return@mapNotNull null
            val img = box.selectFirst("img")
            // The lazy-load data-src is preferred; src is used only when it has no "/cover." in
            // it, otherwise the poster is null.
            val poster = img?.absUrl("data-src")?.ifBlank { null }
                ?: img?.absUrl("src")?.takeIf { !it.contains("/cover.") }
            // A card counts as a series if its URL contains /series/ or if
            // EpisodeCards.namesSeries accepts its title.
            val isSeries = url.contains("/series/") || EpisodeCards.namesSeries(title)
            EpisodeCards.Card(title, url, poster, isSeries)
        }.distinctBy { it.url }
    }

    data class Ep(val url: String, val name: String, val number: Int?)
    data class SeasonLink(val url: String, val number: Int?)
    data class Server(val id: String, val index: String, val name: String)

    /** Everything a page (movie or series) gives us. */
    data class Page(
        val title: String,
        val poster: String?,
        val plot: String?,
        val year: Int?,
        val tags: List<String>,
        /** Episodes listed in the page's `.allepcont` grid. */
        val episodes: List<Ep>,
        /** Season links from the page's `.allseasonss` section. */
        val seasons: List<SeasonLink>,
        /** First `/watch/` link on the page, if any. */
        val watchUrl: String?,
    )

    /** Movie / series show page. */
    fun page(html: String, baseUrl: String): Page {
        val doc = Jsoup.parse(html, baseUrl)
        /**
         * When the h1 is missing, og:title is cut at the first " - ", so "Name - Site" gives
         * "Name"; with neither present the title is an empty string.
         */
        val title = doc.selectFirst("h1.post-title")?.text()?.trim()
            ?: doc.selectFirst("meta[property=og:title]")?.attr("content")
                ?.substringBefore(" - ")?.trim().orEmpty()

        /**
         * The two selectors overlap, so duplicate anchors are removed by URL after mapping.
         */
        val episodes = doc.select(".allepcont .row > a, .allepcont a[href]").mapNotNull { ep ->
            val u = ep.absUrl("href").ifBlank { return@mapNotNull null }
            val n = ep.attr("title").ifBlank { ep.selectFirst("h2")?.text().orEmpty() }.trim()
            // The first run of digits in .epnum is used, so "Ep 12" gives 12; with no .epnum, no
            // digits, or a number too large for Int, it falls back to EpisodeCards.episodeNumber
            // on the name.
            val num = ep.selectFirst(".epnum")?.text()
                ?.let { digits.find(it)?.value?.toIntOrNull() }
                ?: EpisodeCards.episodeNumber(n)
            Ep(u, n, num)
        }.distinctBy { it.url }

        val seasons = doc.select("section.allseasonss .Small--Box.Season a[href], .allseasonss a[href]")
            .mapNotNull { a ->
                val u = a.absUrl("href").ifBlank { return@mapNotNull null }
                val txt = a.selectFirst(".epnum")?.text() ?: a.text()
                // Captures the digits after either season word, so "موسم 3" gives 3; otherwise
                // SiteTitleCleaner supplies the season, which may be null.
                val num = Regex("""(?:الموسم|موسم)\s*(\d+)""").find(txt)?.groupValues?.get(1)?.toIntOrNull()
                    ?: SiteTitleCleaner.clean(txt).season
                SeasonLink(u, num)
            }.distinctBy { it.url }

        val poster = poster(doc)
        val plot = doc.selectFirst(".story p")?.text()?.trim()?.takeIf { it.isNotBlank() }
        // The facts sidebar holds entries such as "الصدور" (release) and "نوع" (genre) with their values.
        val year = fact(doc, "الصدور")?.let { digits.find(it)?.value?.toIntOrNull() }
        /**
         * Tags are the link texts of the first fact entry whose text contains the genre label; the
         * list is empty when there is no such entry.
         */
        val tags = doc.select(".RightTaxContent li").firstOrNull { it.text().contains("نوع") }
            ?.select("a")?.map { it.text().trim() } ?: emptyList()
        /**
         * Matches on the raw href, then resolves it; a link that cannot be made absolute gives
         * null.
         */
        val watch = doc.select("a[href]").firstOrNull { it.attr("href").contains("/watch/") }
            ?.absUrl("href")?.ifBlank { null }
        return Page(title, poster, plot, year, tags, episodes, seasons, watch)
    }

    /** The wrapper page's server list (`.watch--servers--list li.server--item` with `data-id`). */
    fun servers(html: String): List<Server> =
        Jsoup.parse(html).select(".watch--servers--list li.server--item").mapNotNull { li ->
            val id = li.attr("data-id").ifBlank { return@mapNotNull null }
            // A missing data-server becomes an empty index string; items without data-id are
            // skipped.
            Server(id, li.attr("data-server"), li.text().trim())
        }

    /** First host iframe already present on a watch/wrapper page. Untrusted. */
    fun firstPlayer(html: String): String? =
        Jsoup.parse(html).selectFirst(".player--iframe iframe")?.attr("src")?.ifBlank { null }

    /** The first iframe's src in a fetched server response body. Untrusted URL. */
    fun iframeSrc(html: String): String? =
        Jsoup.parse(html).selectFirst("iframe")?.attr("src")?.ifBlank { null }

    // ---------- internals ----------

    private val digits = Regex("""\d+""")

    /** Full text of the first sidebar fact `li` that contains [label]. */
    private fun fact(doc: Document, label: String): String? =
        doc.select(".RightTaxContent li").firstOrNull { it.text().contains(label) }?.text()

    /**
     * Poster order is data-src, then src, then og:image. The og:image value is returned as
     * written, not resolved against the base URL.
     */
    private fun poster(doc: Document): String? {
        val img = doc.selectFirst(".MainSingle .left .image img")
        img?.absUrl("data-src")?.ifBlank { null }?.let { return it }
        img?.absUrl("src")?.ifBlank { null }?.let { return it }
        return doc.selectFirst("meta[property=og:image]")?.attr("content")?.ifBlank { null }
    }
}
