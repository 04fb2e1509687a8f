/*
 * Turns a streaming site's search JSON and page HTML into plain values, and turns a wiki search
 * response into an Arabic/Latin title alias. Search results become Cards whose URLs are built by
 * movieUrl and seriesUrl. The same suffix patterns back isMovieUrl, isSeriesUrl and isPageUrl, so
 * any URL built here is recognized again later. Page HTML is scraped with regexes into a Page
 * holding the title, poster, plot, sorted episodes and a direct video link. Malformed JSON yields
 * null or an empty list instead of throwing.
 */
package com.elvarex.cloudstream3.contentlayer.sources.dimakids

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object DimaKidsParser {
    data class Card(
        val title: String,
        val url: String,
        val poster: String?,
        val isMovie: Boolean,
    )

    data class Episode(val number: Int, val url: String)

    data class Page(
        val title: String,
        val poster: String?,
        val plot: String?,
        val episodes: List<Episode>,
        val video: String?,
    )

    @Serializable
    data class SearchAnswer(val results: SearchGroups? = null)

    @Serializable
    data class SearchGroups(val movies: List<SearchItem> = emptyList(), val series: List<SearchItem> = emptyList())

    @Serializable
    data class SearchItem(
        @SerialName("id") val id: String? = null,
        val title: String? = null,
        val subtitle: String? = null,
        val image: String? = null,
        val type: String? = null,
    )

    @Serializable
    data class WikiAnswer(val query: WikiQuery? = null)

    @Serializable
    data class WikiQuery(val search: List<WikiHit> = emptyList())

    @Serializable
    data class WikiHit(val title: String? = null, val redirecttitle: String? = null)

    data class Alias(val arabic: String, val latin: String?)

    /**
     * Unknown response fields are ignored, and absent ones fall back to the null or empty defaults
     * declared on the serializable classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val idPattern = Regex("\\d+")
    private val movieUrl = Regex("-(\\d+)-movies-streaming\\.html$")
    private val seriesUrl = Regex("-(\\d+)-anime-streaming\\.html$")
    private val episodeUrl = Regex("-(\\d+)-(\\d+)\\.html$")
    private val titleTag = Regex("<title>([^<]+)</title>")
    private val ogImage = Regex("<meta property=\"og:image\" content=\"([^\"]+)\"")
    private val ogDescription = Regex("<meta property=\"og:description\" content=\"([^\"]+)\"")
    private val videoSrc = Regex("const\\s+videoSrc\\s*=\\s*[\"']([^\"']+)[\"']")
    /**
     * Captures an href ending in two numbers plus .html, dropping any fragment, and the number in
     * the episode-number div after it. The tempered dot stops at the next anchor, so each number
     * pairs with its own link.
     */
    private val episodeItem = Regex("<a href=\"([^\"]*?-\\d+-\\d+\\.html)(?:#[^\"]*)?\"[^>]*>(?:(?!<a\\s|</a>).)*?<div class=\"episode-number\">\\s*(\\d+)\\s*</div>", RegexOption.DOT_MATCHES_ALL)
    private val episodeSuffix = Regex("""\s*[-–|]?\s*(?:ال)?حلق[ةه]\s*\d+.*$""")
    private val movieSuffix = Regex("""\s*[-–|]\s*(?:ال)?فيلم.*$""")
    private val genericPlot = Regex("^\u0634\u0627\u0647\u062f\\s+(?:\u0627\u0644)?(?:\u062d\u0644\u0642[\u0629\u0647]|\u0641\u064a\u0644\u0645)")

    private val parenthetical = Regex("""\s*\([^)]*\)""")
    private val arabicLetter = Regex("[\u0600-\u06FF]")
    private val latinName = Regex("""[A-Za-z0-9][A-Za-z0-9\s'&:!?.,-]*""")
    private val seasonPart = Regex("""\s*(?:ال)?(?:جزء|موسم)\s+\S+""")
    private val filmPrefix = Regex("""^\s*فيلم\s+""")
    private val spaces = Regex("\\s+")

    /**
     * Only the first search hit is used. Its title, with parenthesized parts removed, must still
     * contain an Arabic letter, or the result is null. For the Latin name, redirecttitle is tried
     * first, then the query, both trimmed. For example, a null redirecttitle and the query "
     * Frozen " give "Frozen".
     */
    fun wikiAlias(body: String, query: String): Alias? {
        val answer = runCatching { json.decodeFromString<WikiAnswer>(body) }.getOrNull() ?: return null
        val hit = answer.query?.search?.firstOrNull() ?: return null
        val title = hit.title ?: return null
        val arabic = parenthetical.replace(title, "").trim().takeIf { arabicLetter.containsMatchIn(it) } ?: return null
        val latin = listOfNotNull(hit.redirecttitle, query).map { it.trim() }.firstOrNull { latinName.matches(it) }
        return Alias(arabic, latin)
    }

    // Both sides are folded to common Arabic letter forms; either may contain the other.
    fun matchesAlias(cardTitle: String, alias: String): Boolean {
        // The prefix and season parts are stripped from the card title only. The three-character
        // minimum matters because a very short string, including an empty one, would be contained
        // in almost any title.
        val card = foldArabic(cardTitle.replace(filmPrefix, "").replace(seasonPart, ""))
        val wanted = foldArabic(alias)
        return card.length >= 3 && wanted.length >= 3 && (card.contains(wanted) || wanted.contains(card))
    }

    /**
     * lowercase only changes Latin letters, which lets mixed-script titles compare without regard
     * to case.
     */
    private fun foldArabic(text: String): String = text
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ى', 'ي').replace('ة', 'ه')
        .replace(spaces, " ").trim().lowercase()

    /**
     * Series come before movies. distinctBy keeps the first card for each URL and drops repeats
     * from the response.
     */
    fun search(body: String, base: String, files: String): List<Card> {
        val results = runCatching { json.decodeFromString<SearchAnswer>(body) }.getOrNull()?.results ?: return emptyList()
        return (
            results.series.mapNotNull { it.card(base, files, false) } +
                results.movies.mapNotNull { it.card(base, files, true) }
        ).distinctBy { it.url }
    }

    /**
     * The id must be entirely digits, and the title must be non-empty after unescaping. The
     * subtitle, not the title, becomes the URL slug.
     */
    private fun SearchItem.card(base: String, files: String, isMovie: Boolean): Card? {
        val id = id?.trim() ?: return null
        if (!id.matches(idPattern)) return null
        val title = title?.unescape()?.trim() ?: return null
        if (title.isEmpty()) return null
        val url = if (isMovie) movieUrl(base, id, subtitle) else seriesUrl(base, id, subtitle)
        return Card(title, url, poster(files, image), isMovie)
    }

    /**
     * Every run of characters other than a-z and 0-9 becomes one dash, so "Tom & Jerry!" gives
     * "tom-jerry". Non-Latin names give an empty slug, which yields a URL such as
     * "$base/-42-movies-streaming.html".
     */
    fun slug(text: String?): String = (text ?: "").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun movieUrl(base: String, id: String, name: String?): String =
        "$base/${slug(name)}-$id-movies-streaming.html"

    fun seriesUrl(base: String, id: String, name: String?): String =
        "$base/${slug(name)}-$id-anime-streaming.html"

    /**
     * The fragment and query are removed first so that the end-anchored pattern can still match.
     */
    fun isMovieUrl(url: String): Boolean = clean(url).contains(movieUrl)

    fun isSeriesUrl(url: String): Boolean = clean(url).contains(seriesUrl)

    /**
     * The base must be followed by a slash, so a host that only shares the base as a prefix is
     * rejected. Episode URLs count as pages too.
     */
    fun isPageUrl(base: String, url: String): Boolean {
        val target = clean(url)
        if (!target.startsWith("$base/")) return false
        return movieUrl.containsMatchIn(target) || seriesUrl.containsMatchIn(target) || episodeUrl.containsMatchIn(target)
    }

    /**
     * A relative image is joined with exactly one slash: "/img/a.jpg" becomes "$files/img/a.jpg".
     */
    fun poster(files: String, image: String?): String? = when {
        image.isNullOrBlank() -> null
        image.startsWith("https://") || image.startsWith("http://") -> image
        else -> "$files/${image.trimStart('/')}"
    }

    /**
     * Returns null when there is no title tag or when the title is empty after its suffixes are
     * removed. Episodes are searched only after the episodes-grid marker. Without that marker the
     * section is empty and so is the episode list. Episodes are deduplicated by URL and then
     * sorted by number.
     */
    fun page(html: String, base: String): Page? {
        val rawTitle = titleTag.find(html)?.groupValues?.get(1)?.unescape()?.trim() ?: return null
        val title = rawTitle.replace(episodeSuffix, "").replace(movieSuffix, "").trim()
        if (title.isEmpty()) return null
        val section = html.substringAfter("class=\"episodes-grid\"", "")
        val episodes = episodeItem.findAll(section).mapNotNull { match ->
            val number = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            Episode(number, absolute(base, match.groupValues[1]) ?: return@mapNotNull null)
        }.distinctBy { it.url }.sortedBy { it.number }.toList()
        // A description matching the generic pattern is dropped, so plot becomes null.
        val plot = ogDescription.find(html)?.groupValues?.get(1)?.unescape()?.trim()?.takeIf { !it.contains(genericPlot) }
        val poster = ogImage.find(html)?.groupValues?.get(1)?.unescape()
        return Page(title, poster, plot, episodes, video(html))
    }

    /**
     * A videoSrc value that is not an absolute http(s) URL gives null.
     */
    fun video(html: String): String? = videoSrc.find(html)?.groupValues?.get(1)?.unescape()?.trim()
        ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }

    /**
     * Expects a base without a trailing slash. For example, "ep-3-2.html" becomes
     * "$base/ep-3-2.html". A blank href, or one with another scheme such as "javascript:", gives
     * null.
     */
    fun absolute(base: String, href: String): String? = when {
        href.startsWith("https://") || href.startsWith("http://") -> href
        href.startsWith("/") -> base + href
        href.isBlank() || href.contains(':') -> null
        else -> "$base/$href"
    }

    private fun clean(url: String): String = url.substringBefore('#').substringBefore('?')

    /**
     * Only these entities are decoded; numeric or named entities not listed here are left as they
     * are.
     */
    private fun String.unescape(): String = replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#039;", "'")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
}
