/*
 * Parses the site's HTML with Jsoup into listing cards, a detail page, season choices and server
 * links. The cards and page functions resolve relative links against the base URL they are given,
 * while servers keeps data-link values exactly as written. The kindOf function classifies URLs and
 * sets the series flag on cards. The oneVersionPerSeason function filters the seasons list that
 * page returns.
 */
package com.elvarex.cloudstream3.contentlayer.sources.egydead

import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object EgyDeadParser {

    /**
     * The when in kindOf checks the segments in order, so a URL containing both "/serie/" and
     * "/episode/" counts as Series, and a URL with none of the three counts as Movie.
     */
    enum class Kind {
        Series,
        Season,
        Episode,
        Movie,
    }

    /** URL segment decides the kind. */
    fun kindOf(url: String): Kind = when {
        "/serie/" in url -> Kind.Series
        "/season/" in url -> Kind.Season
        "/episode/" in url -> Kind.Episode
        else -> Kind.Movie
    }

    /**
     * An item becomes a card only when it has an anchor with a non-blank absolute href and a
     * non-blank cleaned title; when two cards share a URL, the first is kept.
     */
    fun cards(html: String, baseUrl: String): List<EpisodeCards.Card> {
        val doc = Jsoup.parse(html, baseUrl)
        return doc.select("li.movieItem")
            .mapNotNull { item ->
                val link = item.selectFirst("a[href]") ?: return@mapNotNull null
                val url = link.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val title = cleanTitle(item.selectFirst(".BottomTitle")?.text() ?: link.attr("title"))
                if (title.isBlank()) return@mapNotNull null
                val img = item.selectFirst("img")
                // The lazy-load data-src attribute wins over src, and the poster is null when both
                // are blank.
                val poster = img?.absUrl("data-src")?.takeIf { it.isNotBlank() }
                    ?: img?.absUrl("src")?.takeIf { it.isNotBlank() }
                // The series flag is true for any non-Movie URL, or when EpisodeCards.namesSeries
                // accepts the title.
                EpisodeCards.Card(title, url, poster, kindOf(url) != Kind.Movie || EpisodeCards.namesSeries(title))
            }
            .distinctBy { it.url }
    }

    data class Page(
        val title: String,
        val poster: String?,
        val plot: String?,
        val year: Int?,
        val tags: List<String>,
        val episodes: List<Ep>,
        val seasons: List<SeasonLink>,
        /** First link on the page to a named season, or null when there is none. */
        val seasonOfEpisode: String?,
    )

    data class Ep(val url: String, val number: Int?)

    data class SeasonLink(val url: String, val number: Int?, val label: String = "")

    data class Server(val url: String, val label: String)

    fun page(html: String, baseUrl: String): Page {
        val doc = Jsoup.parse(html, baseUrl)
        /**
         * The title falls back to the document title up to " | " when div.singleTitle is absent.
         */
        val title = cleanTitle(doc.selectFirst("div.singleTitle")?.text() ?: doc.title().substringBefore(" | "))
        val episodes = doc.select(".EpsList li a[href]").mapNotNull { a ->
            val url = a.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The number comes from the link text first; otherwise a URL ending "-s2e7/" yields 7,
            // and any other URL gives null.
            Ep(url, EpisodeCards.episodeNumber(a.text()) ?: urlEpisode.find(url)?.groupValues?.get(1)?.toIntOrNull())
        }.distinctBy { it.url }
        val seasons = doc.select(".seasons-list li a[href]").mapNotNull { a ->
            val url = a.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The label prefers the title attribute and falls back to the link text.
            val label = a.attr("title").ifBlank { a.text() }
            SeasonLink(url, seasonNumber(url, label), label)
        }.distinctBy { it.url }
        /**
         * Tags are the words after the first colon of the matching fact line, split on whitespace,
         * so a multi-word genre becomes several tags.
         */
        return Page(
            title = title,
            poster = doc.selectFirst("meta[property=og:image]")?.attr("content")?.takeIf { it.isNotBlank() },
            plot = doc.selectFirst(".extra-content p")?.text()?.trim()?.takeIf { it.isNotBlank() },
            year = fact(doc, "السنه")?.let { Regex("\\d{4}").find(it)?.value?.toIntOrNull() },
            tags = fact(doc, "النوع")?.substringAfter(":")?.trim()
                ?.split(Regex("\\s+"))?.filter { it.isNotBlank() }.orEmpty(),
            episodes = episodes,
            seasons = seasons,
            seasonOfEpisode = doc.select("a[href*=/season/]").map { it.absUrl("href") }
                .firstOrNull { it.substringAfter("/season/").trim('/').isNotEmpty() },
        )
    }

    /** The season number in the URL wins; the label is only a fallback. */
    fun seasonNumber(url: String, label: String): Int? =
        urlSeason.find(url)?.groupValues?.get(1)?.toIntOrNull()
            ?: SiteTitleCleaner.clean(label).season

    /**
     * Keeps the seasons whose label is dubbed ("مدبلج") exactly when the page title is,
     * falling back to all seasons when none match, then keeps the first entry per season
     * number. Entries without a number are all kept.
     */
    fun oneVersionPerSeason(seasons: List<SeasonLink>, pageTitle: String): List<SeasonLink> {
        // If the title is dubbed but no season label is, the filter is empty and all seasons are
        // kept.
        val wantDub = dubbed.containsMatchIn(pageTitle)
        val version = seasons.filter { dubbed.containsMatchIn(it.label) == wantDub }
            .ifEmpty { seasons }
        // groupBy preserves first-seen order, so each number keeps its earliest entry on the page.
        return version.groupBy { it.number }
            .flatMap { (number, entries) -> if (number == null) entries else listOf(entries.first()) }
    }

    /** Server links taken from `data-link` attributes. */
    fun servers(html: String): List<Server> =
        Jsoup.parse(html).select("li[data-link]")
            .mapNotNull { li ->
                val url = li.attr("data-link").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Server(url, li.text().trim())
            }
            .distinctBy { it.url }

    /**
     * Removes the leading phrase matched by allSeasons and collapses runs of whitespace into
     * single spaces.
     */
    private fun cleanTitle(raw: String): String =
        raw.replace(allSeasons, "").replace(Regex("\\s+"), " ").trim()

    /**
     * Returns the whole text of the first .LeftBox item containing the label, including the label
     * itself.
     */
    private fun fact(doc: Document, label: String): String? =
        doc.select(".LeftBox li").firstOrNull { label in it.text() }?.text()

    /**
     * "-s3/" yields 3, but "-s2e7" does not match, because e7 follows the digits.
     */
    private val urlSeason = Regex("-s(\\d+)/?$")
    private val urlEpisode = Regex("-s\\d+e(\\d+)/?$")
    private val allSeasons = Regex("^\\s*جميع\\s+مواسم\\s+")
    private val dubbed = Regex("مدبلج")
}
