package com.elvarex.cloudstream3.contentlayer.sources.arabseed

import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import org.jsoup.Jsoup

/**
 * Pure HTML parsing for ArabSeed. All inputs are raw HTML strings. Site-shape note: cards are
 * `a.movie__block[href]`; a film/series page lists embed hosts in `.servers__list li[data-src]`.
 * Titles carry the site-name suffix, so we strip it before building cards.
 */
object ArabSeedParser {

    private val spaces = Regex("\\s+")

    // Trailing site suffix on every <title>/og:title: " - عرب سيد", "- Arab Seed", " – ARAB SEED".
    private val siteSuffix = Regex(
        "\\s*[-|\u2013]\\s*(?:\u0639\u0631\u0628\\s*\u0633\u064a\u062f|arab\\s*seed).*$",
        RegexOption.IGNORE_CASE
    )

    /** One episode entry on a series page. */
    data class Ep(val url: String, val number: Int?)

    /** A series/film landing page (episodes only for series). */
    data class Page(
        val title: String,
        val poster: String?,
        val plot: String?,
        val year: Int?,
        val tags: List<String>,
        val episodes: List<Ep>,
        val watchUrl: String?,
    )

    /** A video embed host offered by a page. */
    data class Server(val url: String, val label: String)

    /** Cards from a listing/search page: anchor + optional lazy poster. */
    fun cards(html: String, baseUrl: String): List<EpisodeCards.Card> {
        val doc = Jsoup.parse(html, baseUrl)
        return doc.select("a.movie__block[href]").mapNotNull { a ->
            val href = a.absUrl("href").ifBlank { return@mapNotNull null }
            val rawName = a.attr("title").ifBlank { a.selectFirst("img")?.attr("alt").orEmpty() }
            val name = clean(rawName)
            // A card whose title is only the site suffix cleans to blank and is skipped.
            if (name.isBlank()) return@mapNotNull null
            val img = a.selectFirst("img")
            // Prefers data-src over src; blank or unresolvable values fall through, leaving the
            // poster null.
            val poster = img?.absUrl("data-src").takeIf { !it.isNullOrBlank() }
                ?: img?.absUrl("src").takeIf { !it.isNullOrBlank() }
            EpisodeCards.Card(name, href, poster, EpisodeCards.namesSeries(name))
        }.distinctBy { it.url }
    }

    fun page(html: String, baseUrl: String): Page {
        val doc = Jsoup.parse(html, baseUrl)
        val title = clean(doc.selectFirst("meta[property=og:title]")?.attr("content").orEmpty()
            .ifBlank { doc.title() })
        // The og:image content is used without resolving against baseUrl; only the img fallbacks
        // go through absUrl.
        val poster = doc.selectFirst("meta[property=og:image]")?.attr("content").orEmpty()
            .ifBlank { doc.selectFirst(".post__image img, img.images__loader")?.absUrl("data-src").orEmpty() }
            .ifBlank { doc.selectFirst(".post__image img, img.images__loader")?.absUrl("src").orEmpty() }
            .ifBlank { null }
        val plot = doc.selectFirst(".post__story")?.text()?.trim()?.ifBlank { null }
        // Takes the first release-year link whose text holds four digits, e.g. "2019" gives 2019;
        // null if none match.
        val year = doc.select("a[href*=/release-year/]").firstNotNullOfOrNull {
            "\\d{4}".toRegex().find(it.text())?.value?.toIntOrNull()
        }
        val tags = doc.select("a[href*=/genre/]").map { it.text().trim() }.filter { it.isNotBlank() }.distinct()
        val episodes = doc.select(".episodes__list a[href]").mapNotNull { a ->
            val u = a.absUrl("href").ifBlank { return@mapNotNull null }
            Ep(url = u, number = EpisodeCards.episodeNumber(a.text()))
        }.distinctBy { it.url }
        val watchUrl = doc.selectFirst("a.watch__btn[href]")?.absUrl("href")?.takeIf { it.isNotBlank() }
        return Page(
            title = title,
            poster = poster,
            plot = plot,
            year = year,
            tags = tags,
            episodes = episodes,
            watchUrl = watchUrl
        )
    }

    /** Embed hosts listed in `.servers__list`. */
    fun servers(html: String, baseUrl: String): List<Server> {
        val doc = Jsoup.parse(html, baseUrl)
        return doc.select(".servers__list li[data-src]").mapNotNull { li ->
            var url = li.attr("data-src").trim().ifBlank { return@mapNotNull null }
            // Proxied entries carry the real address in the url= parameter; unwrap it.
            if (url.contains("/watch/?url=")) url = url.substringAfter("url=").substringBefore('&')
            url = when {
                url.startsWith("//") -> "https:$url"
                url.startsWith("http") -> url
                else -> return@mapNotNull null
            }
            Server(url = url, label = li.text().trim())
        }.distinctBy { it.url }
    }

    /**
     * Strips the site suffix and everything after it, then collapses whitespace, e.g. "Film   Name
     * - Arab Seed" becomes "Film Name".
     */
    private fun clean(raw: String): String = raw.replace(siteSuffix, "").replace(spaces, " ").trim()
}
