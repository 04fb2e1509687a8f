/*
 * Turns text fetched from one site into typed data: a JSON show list, a show page's title, poster,
 * plot and episodes, a watch page's video address, and per-show counts from a sitemap. Pages are
 * read with regular expressions over raw markup, and captured text passes through unescape. index
 * and slugOf share one slug rule. Addresses are built by appending root-relative paths to a base,
 * so the base carries no trailing slash. VideoCounts keeps state across lines, pairing each
 * sitemap page with the video line that follows it.
 */
package com.elvarex.cloudstream3.contentlayer.sources.kartoney

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Parses Kartoney's library index, show pages, watch pages and XML sitemap.
 */
object KartoneyParser {

    /**
     * Unknown keys are skipped, and absent optional keys fall back to their null defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Name and slug have no defaults, so one entry lacking either makes the whole decode throw.
     */
    @Serializable
    data class IndexEntry(
        @SerialName("n") val name: String,
        @SerialName("s") val slug: String,
        @SerialName("e") val era: String? = null,
        @SerialName("ep") val episodes: Int? = null,
        @SerialName("l") val poster: String? = null,
    )

    data class Episode(
        val part: Int,
        val number: Int,
        val name: String,
        val watchUrl: String,
    )

    data class Show(
        val title: String,
        val poster: String?,
        val plot: String?,
        val episodes: List<Episode>,
    )

    /**
     * Used with matches, so the whole string must fit: "abc-1" passes, while "-abc", "Abc" and
     * "a/b" fail.
     */
    private val slugPattern = Regex("[a-z0-9][a-z0-9-]*")

    private val title = Regex("<h1 class=\"detail-title\">([^<]+)</h1>")
    private val desc = Regex("<p class=\"detail-desc\">([^<]+)</p>")
    private val ogImage = Regex("<meta property=\"og:image\" content=\"([^\"]+)\"")

    /**
     * Groups: 1 is the watch path, 2 the slug, 3 the part, 4 the number within the part, 5 the
     * heading text. The lazy span may cross lines but stops at the nearest h3.
     */
    private val episodeItem = Regex(
        "<a class=\"episode-item\" href=\"(/watch/([a-z0-9-]+)/(\\d+)-(\\d+)/)\">" +
            ".*?<h3>([^<]*)</h3>",
        RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * Group 1 holds the digits after the episode word, which may take the article and either final
     * letter.
     */
    private val episodeWord = Regex("(?:ال)?حلق[ةه]\\s*(\\d+)")
    private val themeSong = Regex("شار[ةه]")

    private val sourceTag = Regex("<source[^>]+src=\"([^\"]+)\"")
    /**
     * The whitespace before src keeps attributes such as data-src from matching.
     */
    private val videoTag = Regex("<video[^>]+\\ssrc=\"([^\"]+)\"")
    private val embed = Regex("<iframe[^>]+class=\"video-embed\"[^>]+src=\"([^\"]+)\"")

    /**
     * Group 1 is the path after the host and group 2 the slug.
     */
    private val sitemapLoc = Regex("<loc>https?://[^/]+(/watch/([a-z0-9-]+)/[^<]*)</loc>")
    private val sitemapVideo = Regex("<video:(?:content|player)_loc>([^<]+)</video:")

    /** Hosts, and their subdomains, never counted as playable. */
    private val REFUSED_HOSTS = listOf("servallvid.com")

    /**
     * Any decode failure yields an empty list. Entries with blank names or bad slugs are then
     * dropped.
     */
    fun index(body: String): List<IndexEntry> = try {
        json.decodeFromString<List<IndexEntry>>(body)
    } catch (_: Throwable) {
        emptyList()
    }.filter { it.name.isNotBlank() && slug_(it.slug) }

    fun showUrl(base: String, slug: String): String = "$base/cartoon/$slug/"

    fun slugOf(url: String): String? {
        val slug = url.substringBefore('?').substringBefore('#')
            .trimEnd('/').substringAfterLast("/cartoon/", "")
        return slug.takeIf(::slug_)
    }

    /**
     * Other relative forms, such as "img.jpg", give null.
     */
    fun absolute(base: String, path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http") -> path
        path.startsWith("/") -> "$base$path"
        else -> null
    }

    /**
     * With no non-empty title the page is rejected with null.
     */
    fun show(html: String, base: String): Show? {
        val name = title.find(html)?.groupValues?.get(1)?.unescape()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        // Theme-song entries are dropped, and each watch path is kept once.
        val raw = episodeItem.findAll(html)
            .map {
                // Holds part, watch path and label.
                Triple(
                    it.groupValues[3].toInt(),
                    it.groupValues[1],
                    it.groupValues[5].unescape().trim(),
                )
            }
            .filterNot { (_, _, label) -> label.contains(themeSong) }
            .distinctBy { it.second }
            .toList()

        val episodes = buildList {
            // Parts come out in ascending order, while episodes keep page order within each part.
            for ((part, group) in raw.groupBy { it.first }.toSortedMap()) {
                // Numbers from the labels are used only when every label has a distinct one.
                val numbers = group.map { episodeWord.find(it.third)?.groupValues?.get(1)?.toIntOrNull() }
                // Labels numbered 3 and 1 keep 3 and 1. If one label has no number, or two share
                // one, positions 1, 2, … are used instead.
                val unique = numbers.all { it != null } && numbers.distinct().size == numbers.size
                group.forEachIndexed { index, (_, path, label) ->
                    add(
                        Episode(
                            part = part,
                            number = if (unique) numbers[index]!! else index + 1,
                            name = label,
                            watchUrl = "$base$path",
                        ),
                    )
                }
            }
        }

        return Show(
            title = name,
            poster = ogImage.find(html)?.groupValues?.get(1).let { absolute(base, it) },
            plot = desc.find(html)?.groupValues?.get(1)?.unescape()?.trim(),
            episodes = episodes,
        )
    }

    /** The video address on a watch page: a source tag, then a video tag, then the embed. */
    fun watchSource(html: String): String? =
        (sourceTag.find(html) ?: videoTag.find(html) ?: embed.find(html))
            ?.groupValues?.get(1)?.unescape()?.trim()

    /** True for an http(s) address whose host is not refused. */
    fun playable(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false
        val host = url.substringAfter("://").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT)
        if (REFUSED_HOSTS.any { host == it || host.endsWith(".$it") }) return false
        return true
    }

    /**
     * True when the address points at an mp4, m4v or webm file.
     */
    fun isDirectFile(url: String): Boolean {
        // Only the query is cut, so "a.MP4?t=1" counts as a direct file.
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm")
    }

    /** Accumulates per-show video counts from sitemap lines. */
    class VideoCounts {
        /**
         * Both maps are keyed by slug. total counts every page line, and playable counts paired
         * videos that pass playable.
         */
        val total = HashMap<String, Int>()
        val playable = HashMap<String, Int>()

        /** Watch paths whose video address is not playable. */
        val refused = HashSet<String>()

        /**
         * The page waiting for its video. It is cleared once paired, so extra video lines before
         * the next page are ignored.
         */
        private var slug: String? = null
        private var path: String? = null

        /** Feed the sitemap one line at a time; it pairs each page with its file. */
        fun accept(line: String) {
            // A page and a video on the same line are both handled, page first.
            sitemapLoc.find(line)?.let {
                slug = it.groupValues[2]
                path = it.groupValues[1]
                total.merge(it.groupValues[2], 1, Int::plus)
            }
            // Video lines that arrive with no pending page are skipped.
            val current = slug ?: return
            sitemapVideo.find(line)?.let {
                val url = it.groupValues[1].unescape()
                if (playable(url)) {
                    playable.merge(current, 1, Int::plus)
                } else {
                    path?.let(refused::add)
                }
                slug = null
                path = null
            }
        }
    }

    private fun slug_(value: String) = slugPattern.matches(value)

    /**
     * Only these entities are decoded, and any others stay as they are.
     */
    private fun String.unescape(): String = replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#039;", "'")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
}
