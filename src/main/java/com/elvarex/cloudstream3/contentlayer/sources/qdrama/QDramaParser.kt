package com.elvarex.cloudstream3.contentlayer.sources.qdrama

import com.elvarex.cloudstream3.contentlayer.regional.ProductionCountry
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import org.jsoup.Jsoup

/**
 * Parses the site's HTML. Pure functions over a document.
 */
internal object QDramaParser {

    /** One card on a grid page. [vid] identifies it when de-duplicating. */
    data class Video(val title: String, val url: String, val vid: String, val poster: String?)

    /** What the site's description says about a programme, all optional. */
    data class Facts(val country: String?, val year: Int?)

    private val vidParam = Regex("""[?&]vid=([A-Za-z0-9]+)""")

    // The kind word (series / programme) at the start of a title.
    private val leadingKind = Regex("""^\s*(?:مسلسل|برنامج)\s+""")

    // The nationality after "المسلسل" / "البرنامج", glued to ال.
    private val nationality = Regex("""(?:المسلسل|البرنامج)\s+(ال[ء-ي]+)""")

    // A standalone year from 1950 to 2049.
    private val yearAt = Regex("""(?<!\d)(19[5-9]\d|20[0-4]\d)(?!\d)""")

    /** The video cards on a grid/search page, in page order, de-duplicated by id. */
    fun videos(html: String, baseUrl: String): List<Video> {
        val doc = Jsoup.parse(html, baseUrl)
        /**
         * distinctBy keeps the first card for each vid.
         */
        return doc.select("ul.pm-ul-browse-videos li")
            .mapNotNull { li ->
                val a = li.selectFirst("a[href*=watch.php]") ?: return@mapNotNull null
                val href = a.absUrl("href")
                if (href.isBlank()) return@mapNotNull null
                // Cards whose link has no alphanumeric vid parameter are skipped, since vid is the
                // de-duplication key.
                val vid = vidParam.find(href)?.groupValues?.get(1) ?: return@mapNotNull null
                val title = (li.selectFirst("h3")?.text() ?: a.attr("title"))
                    .replace(WS, " ").trim()
                if (title.isBlank()) return@mapNotNull null
                // A non-blank data-echo wins over src, and a src containing "echo-lzld" counts as
                // no poster.
                Video(
                    title = title,
                    url = href,
                    vid = vid,
                    poster = li.selectFirst("img")
                        ?.let { it.absUrl("data-echo").ifBlank { null } ?: it.absUrl("src").takeUnless { u -> u.isBlank() || u.contains("echo-lzld") } },
                )
            }
            .distinctBy { it.vid }
    }

    /** True when a pagination link points to the next page. */
    fun hasNext(html: String, page: Int): Boolean =
        Jsoup.parse(html).select("ul.pagination a[href]")
            .any { it.attr("href").contains("page=${page + 1}") }

    /**
     * The series a release belongs to, or null when it is not an episode/part of one.
     */
    fun seriesName(videoTitle: String): String? {
        if (!EpisodeCards.isEpisodeCard(videoTitle)) return null
        val withoutTag = EpisodeCards.withoutEpisode(videoTitle)
        return withoutTag
            .replace(leadingKind, "")
            .replace(WS, " ")
            .trim()
            .takeIf { it.isNotBlank() }
    }

    /** Key for comparing names, folded by [ProductionCountry]. */
    fun nameKey(name: String): String =
        ProductionCountry.fold(name)

    /** Embed targets on a watch page: the `<select>` options and any `<iframe>`. */
    fun servers(html: String, baseUrl: String): List<String> {
        val doc = Jsoup.parse(html, baseUrl)
        // Option values are not resolved against the base URL; relative ones are dropped by the
        // filter below.
        val fromSelect = doc.select("option[value]").map { it.attr("value").trim() }
        // absUrl gives an empty string when the URL cannot be resolved, so the raw src is kept
        // instead.
        val fromFrames = doc.select("iframe[src]").map { it.absUrl("src").ifBlank { it.attr("src") }.trim() }
        return (fromSelect + fromFrames)
            .filter { it.startsWith("http") || it.startsWith("//") }
            .distinct()
    }

    /**
     * Country and year read from the page's meta description.
     *
     * The country comes from the nationality following the kind word; the year is the
     * first one found before the episode word. Either can be null.
     */
    fun facts(html: String): Facts {
        val doc = Jsoup.parse(html)
        // With no description meta tag, the text is empty and both facts come back null.
        val description = doc.selectFirst("meta[name=description]")?.attr("content").orEmpty()
        val country = nationality.find(description)
            ?.let { ProductionCountry.fromNationality(it.groupValues[1]) }
            ?.statedName
        // Only text before "الحلقة" is searched, so a number in the episode part is not read as a
        // year. Without that word the whole description is searched.
        val year = description.substringBefore("الحلقة")
            .let { yearAt.find(it)?.value?.toIntOrNull() }
        return Facts(country, year)
    }

    /**
     * Declared after the functions that use it, but it is initialised with the object, so it is
     * set before any function can run.
     */
    private val WS = Regex("""\s+""")
}
