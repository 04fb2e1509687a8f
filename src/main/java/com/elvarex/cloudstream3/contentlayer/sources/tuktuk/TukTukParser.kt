package com.elvarex.cloudstream3.contentlayer.sources.tuktuk

import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup

/**
 * Parsing for TukTuk pages: listing cards, detail pages, the player link and the `/watch`
 * page's mirrors.
 */
internal object TukTukParser {

    data class Ep(val url: String, val number: Int?)

    data class Page(
        val title: String,
        /** Season named by the heading, its trailing season label included; 1 when it names none. */
        val season: Int,
        val poster: String?,
        val plot: String?,
        val year: Int?,
        val episodes: List<Ep>,
        val seasons: List<SeasonLink>,
        /** Decoded `data-crypt` of the `iframe#main-video-frame`, if it holds an http URL. */
        val playerUrl: String?,
        /** Absolute URL of the page's link ending in `/watch`, if any. */
        val watchUrl: String?,
    )

    data class SeasonLink(val url: String, val number: Int)

    /** A host link from a `/watch` page's Inertia `streams` prop. */
    data class Mirror(val link: String, val label: String)

    /** Mirror drivers (or symbols) that are left out of [mirrors]. */
    private val skippedDrivers = setOf("rpmshare", "tuktukvip")

    fun cards(html: String, baseUrl: String): List<EpisodeCards.Card> {
        val doc = Jsoup.parse(html, baseUrl)
        return doc.select("div.Block--Item, li.Small--Box").mapNotNull { block ->
            val link = block.selectFirst("a[href]") ?: return@mapNotNull null
            val href = link.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val title = link.attr("title").trim().ifBlank { block.selectFirst("h3")?.text()?.trim().orEmpty() }
            // Cards titled only with a season label are season links, not titles, so they are
            // skipped.
            if (title.isBlank() || title.matches(seasonLabel)) return@mapNotNull null
            val img = block.selectFirst("img")
            // `data-src` wins over `src`. Either is used only when it resolves to a non-blank URL.
            val poster = img?.absUrl("data-src")?.takeIf { it.isNotBlank() } ?: img?.absUrl("src")?.takeIf { it.isNotBlank() }
            val isSeries = "/series/" in href || EpisodeCards.namesSeries(title)
            EpisodeCards.Card(title, href, poster, isSeries)
        }.distinctBy { it.url }
    }

    fun page(html: String, baseUrl: String): Page {
        val doc = Jsoup.parse(html, baseUrl)
        val heading = doc.selectFirst("h1.post-title, h1")?.text().orEmpty()
            .replace(Regex("\\s+"), " ")
        val title = heading
            .replace(trailingSeason, "")
            .trim()
        // Episode links; the number comes from the title, then the text, then the decoded URL.
        val episodes = doc.select(".SeriesEpisodesGrid a[href], .episodes--list--side a[href]")
            .mapNotNull { a ->
                val url = a.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // The URL is decoded and hyphens become spaces so a number in the slug stands as
                // its own word. Number is null when none of the three sources gives one.
                val number = EpisodeCards.episodeNumber(a.attr("title"))
                    ?: EpisodeCards.episodeNumber(a.text())
                    ?: EpisodeCards.episodeNumber(URLDecoder.decode(url, "UTF-8").replace('-', ' '))
                Ep(url, number)
            }.distinctBy { it.url }
        // Series links labelled `الموسم N`, one per season number.
        val seasons = doc.select("a[href*=/series/]")
            .mapNotNull { a ->
                val label = a.attr("title").ifBlank { a.text() }
                // Links whose label holds more than the season label are dropped, so only pure
                // season links count.
                val number = seasonLabel.find(label)?.groupValues?.get(1)?.toIntOrNull()
                    ?: return@mapNotNull null
                // When several links share a season number, the first one is kept.
                SeasonLink(a.absUrl("href"), number)
            }
            .distinctBy { it.number }
        val playerUrl = doc.selectFirst("iframe#main-video-frame")?.attr("data-crypt")
            ?.let(::decodePlayer)
        // First link whose href ends in `/watch`.
        val watchUrl = doc.select("a[href]")
            .firstOrNull { it.attr("href").trimEnd('/').endsWith("/watch") }
            ?.absUrl("href")
        return Page(
            title = title,
            season = seasonOf(heading),
            poster = doc.selectFirst("meta[property=og:image]")?.attr("content")?.takeIf { it.isNotBlank() },
            plot = doc.selectFirst(".story")?.text()?.trim()?.takeIf { it.isNotBlank() },
            year = doc.select(".RightTaxContent li").firstOrNull { "الصدور" in it.text() }
                ?.text()?.let { Regex("""\d{4}""").find(it)?.value?.toIntOrNull() },
            episodes = episodes,
            seasons = seasons,
            playerUrl = playerUrl,
            watchUrl = watchUrl,
        )
    }

    /** The season from the cleaned title, or 1 when it names none. */
    fun seasonOf(title: String): Int = SiteTitleCleaner.clean(title).season ?: 1

    /** TukTuk base64-encodes the player URL inside `data-crypt`; null unless it decodes to an http URL. */
    fun decodePlayer(crypt: String): String? {
        // Pads to a multiple of four with `=`. A 10-character value gets 2 pad characters (10 % 4
        // = 2, (4 - 2) % 4 = 2), and an 8-character one gets none.
        val padded = crypt.trim().let { it + "=".repeat((4 - it.length % 4) % 4) }
        // A value the decoder rejects gives null rather than throwing. The bytes are read with the
        // platform default charset.
        return runCatching { String(Base64.getDecoder().decode(padded)).trim() }
            .getOrNull()
            ?.takeIf { it.startsWith("http") }
    }

    /** The Inertia `version` in the page, read after unescaping `&quot;`. */
    fun inertiaVersion(html: String): String? =
        inertiaVersion.find(html.replace("&quot;", "\""))?.groupValues?.get(1)

    /**
     * The host links out of a `/watch` page's Inertia `streams` prop, without skipped drivers.
     * Empty when the body isn't a JSON object or has no stream data.
     */
    fun mirrors(body: String): List<Mirror> {
        // Input that fails to parse, is not an object, or lacks `props.streams` as an object all
        // give an empty list.
        val streams = (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)?.get("props")
            ?.let { it as? JsonObject }?.get("streams")?.let { it as? JsonObject }
            ?: return emptyList()
        // Duplicate links across seasons keep the first one seen.
        return streams["data"]?.let { it as? JsonArray }.orEmpty()
            .flatMap { season ->
                season.let { it as? JsonObject }?.get("mirrors")?.let { it as? JsonArray }.orEmpty()
                    .mapNotNull { mirror ->
                        val obj = mirror as? JsonObject ?: return@mapNotNull null
                        val driver = obj["driver"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        val symbol = obj["symbol"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        // Matches ignore case and are checked against both driver and symbol.
                        if (skippedDrivers.any { driver.equals(it, true) || symbol.equals(it, true) }) {
                            return@mapNotNull null
                        }
                        val link = obj["link"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                            ?: return@mapNotNull null
                        // Label prefers the symbol and falls back to the driver. It may be empty
                        // when both are blank.
                        Mirror(link, symbol.ifBlank { driver })
                    }
            }
            .distinctBy { it.link }
    }

    /**
     * Anchored at both ends, so text matches only when it is nothing but the label and a number,
     * like `الموسم 2`. Text like `مسلسل الموسم 2` does not match.
     */
    private val seasonLabel = Regex("^\\s*الموسم\\s*([0-9]+)\\s*$")
    private val inertiaVersion = Regex("\"version\"\\s*:\\s*\"([^\"]+)\"")
    /**
     * Strips a trailing `- الموسم N` so every season's page yields the same title.
     */
    private val trailingSeason = Regex("\\s*-\\s*الموسم\\s*\\d+\\s*$")
    private val json = Json { ignoreUnknownKeys = true }
}
