package com.elvarex.cloudstream3.contentlayer.sources.lodynet

import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup

/**
 * LodynetParser — pure, network-free parsing of Lodynet pages.
 *
 * Every row is `.ItemNewly`: a link, the linked post's title in `.NewlyTitle`, the episode
 * number in `.NewlyEpNumber`, and the cover in `.NewlyCover[data-src]`.
 *
 * [title] turns season-first titles ("الموسم N لمسلسل X") into "مسلسل X الموسم N" and drops
 * genre/origin words between the type word and a Latin name.
 *
 * Failure of a parsing step yields an empty result.
 */
object LodynetParser {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** A player server; [embed] is the embed URL when the base64 `embed` field decodes to one. */
    data class Server(val name: String, val embed: String?, val id: String?, val encrypted: Boolean)

    data class Ep(val url: String, val number: Int?, val cover: String?)

    data class More(val indicator: Int, val type: String, val id: String)

    data class Page(
        val title: String,
        val postId: String?,
        val episodes: List<Ep>,
        val moreButton: More?,
        val cover: String?,
    )

    private val subject = Regex("""SeoData\.Subject\s*=\s*"([^"]*)"""")
    private val postId = Regex("""SeoData\.Id\s*=\s*(\d+)""")
    private val more = Regex("""GetExpansion\(\s*(\d+)\s*,\s*'([^']+)'\s*,\s*'(\d+)'\s*\)""")
    /**
     * The lazy match ends at the first "}" followed by "]", so the captured array ends there. The
     * lenient Json then parses it.
     */
    private val serversWatch = Regex("""ServersWatch\s*:\s*(\[\s*\{[\s\S]*?\}\s*\])""")

    /** `الموسم N لمسلسل X` → `مسلسل X الموسم N`. */
    private val seasonFirst =
        Regex("""^الموسم\s+(\S+(?:\s+عشر)?)\s+(?:لل|ل)(مسلسل|برنامج)(?:\s+(?:ال)?وثائقي)?\s+(.+)$""")

    /** `مسلسل تركي Name`, `فيلم رعب Name` → the type word followed directly by the name. */
    private val describedKind = Regex(
        "^(?:ال)?(مسلسل|فيلم|برنامج)\\s+(?:(?:ال)?(?:وثائقي|هندي|تركي|كوري|صيني|ياباني|تايلندي|باكستاني|إثارة|اثارة|رعب|أكشن|اكشن|كوميدي|رومانسي|درامي|جريمة|غموض)\\s+)+(?=[A-Za-z])",
    )

    /** Words that carry no identity and appear in most titles ("X of Y", "The Z"). */
    private val queryNoise = setOf("of", "the", "a", "an", "and")

    /**
     * The origin plus "/" is the base URI, so absUrl resolves relative links against it.
     */
    private fun parse(html: String, pageUrl: String) =
        Jsoup.parse(html, EpisodeCards.originOf(pageUrl) + "/")

    /** Normalizes a raw site title — see the class doc. */
    fun title(raw: String): String {
        val t = raw.trim()
        seasonFirst.matchEntire(t)?.let { m ->
            val (season, kind, name) = m.destructured
            // The season may be two words, e.g. "الموسم الحادي عشر لمسلسل X" → "مسلسل X الموسم
            // الحادي عشر". The "ل"/"لل" prefix and the documentary word are dropped.
            return "$kind $name الموسم $season"
        }
        /**
         * The lookahead requires a Latin letter after the descriptors, so titles with Arabic names
         * keep them. The leading "ال" of the type word is also removed.
         */
        return describedKind.replace(t) { "${it.groupValues[1]} " }
    }

    /**
     * Arabic-aware normalization: lowercase, strip diacritics/tatweel, and fold the letter
     * forms that are spelled differently — hamza seats (أ إ آ), taa marbuta, alef maqsura — so
     * "أبناء" and "ابناء" are the same token.
     */
    private fun fold(s: String): List<String> = s.lowercase()
        .replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ة', 'ه').replace('ى', 'ي')
        .split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotEmpty() }

    /**
     * Does a list row's [title] plausibly name the requested [query]? Every meaningful query
     * token must appear (after folding) in the row title. Tokens of fewer than two characters
     * and stop-words carry no identity.
     */
    fun matchesQuery(title: String, query: String): Boolean {
        val tokens = fold(query).filter { it.length >= 2 && it !in queryNoise }
        // A query made only of stop-words or one-letter tokens matches every row.
        if (tokens.isEmpty()) return true
        // Matching is by whole folded tokens, not substrings.
        val row = fold(title).toSet()
        return tokens.all(row::contains)
    }

    /** Listing / search rows. */
    fun cards(html: String, baseUrl: String): List<EpisodeCards.Card> =
        parse(html, baseUrl).select(".ItemNewly").mapNotNull { item ->
            val link = item.selectFirst("a[href]") ?: return@mapNotNull null
            // absUrl gives an empty string when the href cannot be resolved, so that row is
            // skipped.
            val href = link.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val raw = item.selectFirst(".NewlyTitle")?.text()?.trim()
                ?.takeIf { it.isNotBlank() } ?: link.attr("title").trim()
            val title = title(raw).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            EpisodeCards.Card(
                title = title,
                url = href,
                poster = item.selectFirst(".NewlyCover")?.absUrl("data-src")?.takeIf { it.isNotBlank() },
                // Category links and series-like names count as series.
                series = href.contains("/category/") || EpisodeCards.namesSeries(title),
            )
        }.distinctBy { it.url }

    fun page(html: String, baseUrl: String): Page {
        val doc = parse(html, baseUrl)
        // SeoData.Subject from the page script is preferred. Otherwise the text before " - " in
        // the document title is used.
        val title = title(subject.find(html)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
            ?: doc.title().substringBefore(" - ").trim())
        val episodes = doc.select("#AreaNewly .ItemNewly, #ListEpisodes .ItemNewly").mapNotNull { item ->
            val link = item.selectFirst("a[href]") ?: return@mapNotNull null
            val url = link.absUrl("href").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Takes the first digit run of .NewlyEpNumber. If the element is missing, has no
            // digits or overflows Int, the number comes from the row title instead.
            val number = item.selectFirst(".NewlyEpNumber")?.text()
                ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
                ?: EpisodeCards.episodeNumber(item.selectFirst(".NewlyTitle")?.text() ?: link.attr("title"))
            Ep(url, number, item.selectFirst(".NewlyCover")?.absUrl("data-src")?.takeIf { it.isNotBlank() })
        }.distinctBy { it.url }
        // Without the button the text is empty, nothing matches, and moreButton is null.
        val expansion = more.find(doc.selectFirst("#ItemMoreBtn")?.attr("onclick").orEmpty())
        return Page(
            title = title,
            postId = postId.find(html)?.groupValues?.get(1),
            episodes = episodes,
            moreButton = expansion?.let {
                // Groups 1 and 3 match only digits.
                More(it.groupValues[1].toInt(), it.groupValues[2], it.groupValues[3])
            },
            cover = episodes.firstNotNullOfOrNull { it.cover }
                ?: doc.selectFirst("meta[property=og:image]")?.attr("content")?.takeIf { it.isNotBlank() },
        )
    }

    /** Episodes from the `show-more` AJAX JSON (`{Items:[{url,episode,cover}]}`). */
    fun moreEpisodes(body: String, origin: String): List<Ep> {
        // A body that is not a JSON object, or has no Items array, yields an empty list.
        val items = (runCatching { json.parseToJsonElement(body) }
            .getOrNull() as? JsonObject)?.get("Items") as? JsonArray ?: return emptyList()
        return items.mapNotNull { entry ->
            val obj = entry as? JsonObject ?: return@mapNotNull null
            val href = obj["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            Ep(
                url = if (href.startsWith("/")) origin + href else href,
                number = obj["episode"]?.jsonPrimitive?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() }
                    ?.takeIf { it > 0 },
                cover = obj["cover"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?.let { if (it.startsWith("/")) origin + it else it },
            )
        }
    }

    fun servers(html: String): List<Server> {
        val array = serversWatch.find(html)?.groupValues?.get(1) ?: return emptyList()
        return (runCatching { json.parseToJsonElement(array) }
            .getOrNull() as? JsonArray ?: return emptyList()).mapNotNull { entry ->
            val obj = entry as? JsonObject ?: return@mapNotNull null
            // Keys are lowercased so "Name" and "name" both match. If two keys differ only by
            // case, the later entry wins.
            val fields = obj.mapKeys { it.key.lowercase() }
            fun text(key: String) = (fields[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            // Only the text "true" or "1" counts. A missing or blank field means not encrypted.
            val encrypted = text("encrypted")?.let { it == "true" || it == "1" } ?: false
            Server(
                name = text("name").orEmpty(),
                embed = text("embed")?.let(::decode),
                id = text("id"),
                encrypted = encrypted,
            )
        }
    }

    /** A quoted, slash-escaped URL body → the plain URL. Null when it is not an http or protocol-relative URL. */
    fun embedFromEndpoint(body: String): String? = (body.trim().trim('"'))
        .replace("\\/", "/")
        .takeIf { it.startsWith("http") || it.startsWith("//") }

    private fun decode(b64: String): String? = runCatching {
        // Pads to a multiple of four: a 10-character value gets 2 "=", a 12-character one gets
        // none, since the outer % 4 turns 4 into 0. A length that leaves remainder 1 still fails
        // to decode, and runCatching turns that into null.
        val padded = b64.trim() + "=".repeat((4 - b64.trim().length % 4) % 4)
        String(Base64.getDecoder().decode(padded)).trim()
    }.getOrNull()?.takeIf { it.startsWith("http") || it.startsWith("//") }
}
