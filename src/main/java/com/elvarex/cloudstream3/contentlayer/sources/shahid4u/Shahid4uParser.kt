package com.elvarex.cloudstream3.contentlayer.sources.shahid4u

import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jsoup.Jsoup

/**
 * shahid4u parser. The `/watch/<slug>` page embeds `let servers = [...]` (or
 * `var`/`const`): a JSON array of players with `name`, `url` and `rank`. Content
 * cards live in `div.shows-container.row div[class*=col-]`.
 */
object Shahid4uParser {
    /**
     * Lenient parsing tolerates loosely quoted JSON written into a script. Unknown keys are
     * skipped, so extra player fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Lazy match ends at the first `]` followed by optional whitespace and `;`, so later arrays on
     * the page are not swallowed. Example: `let servers = [{"url":"a"}];` captures
     * `[{"url":"a"}]`.
     */
    private val serversDecl = Regex("""(?:let|var|const)\s+servers\s*=\s*(\[[\s\S]*?\])\s*;""")
    /**
     * Matches "الموسم 3" or "موسم 3" with optional spacing. Group 1 holds the digits.
     */
    private val seasonNumber = Regex("""(?:الموسم|موسم)\s*(\d+)""")

    /** One episode link on a show/season page. */
    data class Ep(
        val url: String,
        val number: Int?,
    )

    /** A link to another season of the same show. */
    data class SeasonLink(
        val url: String,
        val number: Int?,
    )

    data class Page(
        val title: String,
        val poster: String?,
        val plot: String?,
        /** Episode links on this page. */
        val episodes: List<Ep>,
        /** Season links (`/season/` entries). */
        val seasons: List<SeasonLink>,
    )

    /**
     * Every field has a default, so a player object missing `name`, `url` or `rank` still decodes.
     */
    @Serializable
    data class Server(
        val name: String = "",
        val url: String = "",
        val rank: Int = 0,
    )

    fun cards(
        html: String,
        baseUrl: String,
    ): List<EpisodeCards.Card> {
        val doc = Jsoup.parse(html, baseUrl)
        // When several cards share a URL, only the first is kept.
        return doc
            .select("div.shows-container.row div[class*=col-]")
            .mapNotNull { cell ->
                val a = cell.selectFirst("a[href]") ?: return@mapNotNull null
                // `absUrl` returns an empty string when the href cannot be resolved, so such cards
                // are skipped.
                val url = a.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val title =
                    cell.selectFirst("p.title")?.text()?.trim().orEmpty()
                        .ifBlank { a.attr("title").trim() }
                if (title.isBlank()) return@mapNotNull null
                val img = cell.selectFirst("img")
                val poster = img?.absUrl("data-src")?.takeIf { it.isNotBlank() } ?: img?.absUrl("src")?.takeIf { it.isNotBlank() }
                // Either a series-like path or series wording in the title marks the card as a
                // series.
                val isSeries =
                    listOf("/episode/", "/season/", "/series/").any { url.contains(it) } ||
                        EpisodeCards.namesSeries(title)
                EpisodeCards.Card(title, url, poster, isSeries)
            }.distinctBy { it.url }
    }

    fun page(
        html: String,
        baseUrl: String,
    ): Page {
        val doc = Jsoup.parse(html, baseUrl)
        val title =
            doc.selectFirst("h1.title, h1")?.text()?.trim().orEmpty()
                .ifBlank { doc.selectFirst("span.title")?.text()?.trim().orEmpty() }
        // Episode and season links both come from the `a.epss` anchors, split by path.
        val epAnchors = doc.select("a.epss[href]")
        val episodes =
            epAnchors
                .mapNotNull { a ->
                    val href = a.absUrl("href")
                    if (!href.contains("/episode/")) return@mapNotNull null
                    // Link text is tried before the URL; the number is null when neither yields
                    // one.
                    val n = EpisodeCards.episodeNumber(a.text()) ?: EpisodeCards.episodeNumber(href)
                    Ep(href, n)
                }.distinctBy { it.url }
        val seasons =
            doc
                .select("a.epss[href]")
                .mapNotNull { a ->
                    val href = a.absUrl("href")
                    if (!href.contains("/season/")) return@mapNotNull null
                    // An explicit "الموسم N" in the link text wins; otherwise the title cleaner's
                    // season guess is used, which may be null.
                    val n =
                        seasonNumber.find(a.text())?.groupValues?.get(1)?.toIntOrNull()
                            ?: SiteTitleCleaner.clean(a.text()).season
                    SeasonLink(href, n)
                }.distinctBy { it.url }
        val poster =
            doc.selectFirst("meta[property=og:image]")?.attr("content")?.takeIf { it.isNotBlank() }
                ?: doc.selectFirst("div.poster-side img")?.absUrl("src")?.takeIf { it.isNotBlank() }
        val plot =
            doc.selectFirst("span.description")?.text()?.trim()?.takeIf { it.isNotBlank() }
                ?: doc.selectFirst("meta[name=description]")?.attr("content")?.trim()?.takeIf { it.isNotBlank() }
        return Page(title, poster, plot, episodes, seasons)
    }

    /**
     * The season of the page being loaded: taken from the title, else from the
     * active `/season/` link ("الموسم N"); null when neither names one.
     */
    fun seasonOf(
        html: String,
        title: String,
    ): Int? {
        // A season parsed from the title wins over the active season link.
        SiteTitleCleaner.clean(title).season?.let { return it }
        val active = Jsoup.parse(html).selectFirst("a.epss.active[href*=/season/]") ?: return null
        return seasonNumber.find(active.text())?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * A player request URL: film/season/episode/download pages play at
     * `/watch/<slug>` on the same host. No-op for `/watch/` pages.
     */
    fun watchUrl(pageUrl: String): String = pageUrl.replace(Regex("/(film|episode|download|season)/"), "/watch/")

    /** The page's `let/var/const servers = [...]` array; malformed JSON → empty. */
    fun servers(html: String): List<Server> {
        val raw = serversDecl.find(html)?.groupValues?.get(1) ?: return emptyList()
        // Any decode failure yields an empty list instead of throwing. Entries without a `url` are
        // dropped, so callers never get a blank player URL.
        return runCatching { json.decodeFromString<List<Server>>(raw) }.getOrElse { emptyList() }.filter { it.url.isNotBlank() }
    }
}
