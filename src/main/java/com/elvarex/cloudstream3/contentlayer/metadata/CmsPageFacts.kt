/*
 * Turns one CMS page's URL and HTML into ContentMetadata, with no state kept between calls.
 * Regexes pull labelled spans, category badge links, IMDb and TMDB links, the page handle from the
 * URL, and episode-list or watch-link markers. Each fact found is wrapped in Sourced with the
 * provider id and PAGE strength, and missing facts stay null. Dub state and page shape are chosen
 * from these matches in a fixed priority order.
 */
package com.elvarex.cloudstream3.contentlayer.metadata

import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.DubState
import com.elvarex.cloudstream3.contentlayer.model.MetaStrength
import com.elvarex.cloudstream3.contentlayer.model.PageShape
import com.elvarex.cloudstream3.contentlayer.model.ProviderSection
import com.elvarex.cloudstream3.contentlayer.model.Sourced

/**
 * Typed page-facts parser for CMS-family pages. Every fact carries [MetaStrength.PAGE];
 * unknown labels are skipped (never guessed).
 */
object CmsPageFacts {
    private const val DUBBED_CATEGORY = "71"
    /**
     * Written into every result as pageFactsVersion.
     */
    const val VERSION = 2

    /**
     * The label and value may sit in one span or in two adjacent spans. The value is at most 80
     * characters with no '<'.
     */
    private val field = Regex("""<span>\s*(انتاج|السنة|اللغة|الترجمة)\s*:\s*(?:</span>\s*<span>)?\s*([^<]{1,80}?)\s*</span>""")
    private val imdb = Regex("imdb\\.com/title/(tt\\d+)")
    private val tmdb = Regex("themoviedb\\.org/(tv|movie)/(\\d+)")
    /**
     * Only anchors whose class contains badge or movie-category count. The group captures the
     * numeric category id and a name of at most 40 characters.
     */
    private val category = Regex("<a\\s+href=\"[^\"]*[?&]category=(\\d+)[^\"]*\"\\s+class=\"[^\"]*(?:badge|movie-category)[^\"]*\"[^>]*>\\s*([^<]{1,40}?)\\s*</a>")
    /**
     * For example, "/series/123?p=1" yields the handle "series/123".
     */
    private val pageId = Regex("/(movie|series|shows|episode)/(\\d+)(?:/|$|\\?)")
    /**
     * Used with matches(), so the whole value must be four digits: "2021" becomes 2021, while
     * "2021 م" gives no year.
     */
    private val year = Regex("\\d{4}")
    private val episodeList = Regex("id=\"(?:show|series)-episodes\"")
    private val episodeLink = Regex("href=\"[^\"]*/episode/\\d+")
    private val watchLink = Regex("class=\"[^\"]*\\blink-show\\b")

    fun parse(providerId: String, url: String, html: String): ContentMetadata {
        val labels = HashMap<String, String>()
        field.findAll(html).forEach { m ->
            val label = m.groupValues[1]
            val value = m.groupValues[2].trim()
            // The first occurrence of a label wins, and empty values are skipped.
            if (value.isNotEmpty()) labels.putIfAbsent(label, value)
        }

        // Sections are deduplicated by key, so the first badge's name is kept.
        val sections = category.findAll(html)
            .map { m -> ProviderSection(providerId, "category:${m.groupValues[1]}", m.groupValues[2].trim()) }
            .distinctBy { it.key }
            .toList()
        val isDubCategory = sections.any { it.key == "category:$DUBBED_CATEGORY" }

        val language = labels["اللغة"]
        val translation = labels["الترجمة"]
        // Subtitles never count as dubbing evidence; trust only explicit facts.
        val dub = when {
            // A dub category beats a translation label, which beats a language label. A page with
            // both category 71 and a translation label is DUBBED.
            isDubCategory -> DubState.DUBBED
            translation != null -> DubState.SUBTITLED // translated subtitles without dub category
            language != null -> DubState.ORIGINAL
            else -> null
        }
        // The fragment is cut off first, so a '#' right after the number still lets the handle
        // match.
        val pageHandle = pageId.find(url.substringBefore('#'))?.let { "${it.groupValues[1]}/${it.groupValues[2]}" }
        val shape = when {
            // Both the episode container and at least one episode link are required. Because this
            // is tested before the watch-link check, a page with both kinds of marker is EPISODIC.
            episodeList.containsMatchIn(html) && episodeLink.containsMatchIn(html) -> PageShape.EPISODIC
            watchLink.containsMatchIn(html) -> PageShape.SINGLE_VIDEO
            else -> null
        }
        return ContentMetadata(
            country = labels["انتاج"]?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            year = labels["السنة"]?.takeIf { year.matches(it) }?.let { Sourced(it.toInt(), providerId, MetaStrength.PAGE) },
            language = language?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            subtitles = translation?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            dub = dub?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            imdbId = imdb.find(html)?.groupValues?.get(1)?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            tmdbId = tmdb.find(html)?.let { Sourced("${it.groupValues[1]}/${it.groupValues[2]}", providerId, MetaStrength.PAGE) },
            sections = sections,
            providerIds = pageHandle?.let { mapOf(providerId to it) } ?: emptyMap(),
            shape = shape?.let { Sourced(it, providerId, MetaStrength.PAGE) },
            pageFactsVersion = VERSION,
        )
    }
}
