package com.elvarex.cloudstream3.contentlayer.sources.vixsrc

import com.elvarex.cloudstream3.contentlayer.normalize.TitleNormalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Pure logic behind the VixSrc stream source: the scraper's answer parsing,
 * HLS-URL assembly, and the Latin name-matching helpers.
 *
 * Movies are `/api/movie/{tmdbId}`, series are `/api/tv/{tmdbId}/{season}/{episode}`.
 * The answer is JSON with an embed `src`; that embed page's inline script holds
 * the playlist base URL and a signed `token` + `expires`, from which the
 * playable HLS URL is assembled.
 */
object VixSrcParser {
    /** The scraper's answer: a JSON object whose `src` holds the embed URL. */
    @Serializable
    data class ApiAnswer(
        val src: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** The window of the embed page's inline JS where the playlist literal lives. */
    private const val PLAYLIST_WINDOW = 1500
    private val playlistUrl = Regex("""\burl\s*:\s*['"]([^'"]+)['"]""")
    private val tokenField = Regex("""['"]token['"]\s*:\s*['"]([^'"]+)['"]""")
    private val expiresField = Regex("""['"]expires['"]\s*:\s*['"]([^'"]+)['"]""")
    private val fhd = Regex("""window\.canPlayFHD\s*=\s*true""")

    /** API path for a movie (`season == null`) or a series episode. */
    fun apiPath(tmdbId: Int, season: Int?, episode: Int?): String =
        if (season != null && episode != null) {
            "/api/tv/$tmdbId/$season/$episode"
        } else {
            "/api/movie/$tmdbId"
        }

    /**
     * Extracts the absolute embed URL from the scraper's JSON [body]. A
     * relative `src` is resolved against [base]; an absolute one is only
     * accepted when it lies under [base]. null for non-JSON bodies, a missing
     * `src` or URLs on any other host.
     */
    fun embedUrl(body: String, base: String): String? {
        val src = runCatching { json.decodeFromString<ApiAnswer>(body).src }
            .getOrNull()
            ?.trim()
            ?: return null
        return when {
            src.startsWith("/") && !src.startsWith("//") -> "$base$src"
            src.startsWith("$base/") -> src
            else -> null
        }
    }

    /**
     * Assembles the HLS URL from the signed embed [html]: `null` when the
     * page carries no playlist literal, the URL is not `https://`, or the
     * `token`/`expires` fields are missing. [lang] is appended as the `lang`
     * parameter.
     */
    fun masterPlaylist(html: String, lang: String = ""): String? {
        val playlist = html.substringAfter("window.masterPlaylist", "").take(PLAYLIST_WINDOW)
        if (playlist.isEmpty()) return null
        val base = playlistUrl.find(playlist)?.groupValues?.get(1) ?: return null
        if (!base.startsWith("https://")) return null
        val token = tokenField.find(playlist)?.groupValues?.get(1) ?: return null
        val expires = expiresField.find(playlist)?.groupValues?.get(1) ?: return null
        // query parts to replace rather than append
        val replacedParams = setOf("token", "expires", "h", "lang")
        val existing = base.substringAfter('?', "").split('&')
            .filter { it.isNotEmpty() && it.substringBefore('=') !in replacedParams }
        val params = existing + listOfNotNull(
            "token=$token",
            "expires=$expires",
            "h=1".takeIf { fhd.containsMatchIn(html) || "canPlayFHD" !in html },
            "lang=$lang",
        )
        return "${base.substringBefore('?')}?${params.joinToString("&")}"
    }

    /** Words ignored when comparing titles, unless nothing else remains. */
    private val fillerWords = setOf("the", "a", "an", "of", "and")
    private val accentFolds = buildMap {
        "àáâãäå".forEach { put(it, 'a') }
        "èéêë".forEach { put(it, 'e') }
        "ìíîï".forEach { put(it, 'i') }
        "òóôõöø".forEach { put(it, 'o') }
        "ùúûü".forEach { put(it, 'u') }
        put('ç', 'c')
        put('ñ', 'n')
        put('ý', 'y')
    }

    /** Does the query contain Latin letters and no Arabic script? */
    fun isLatinQuery(query: String): Boolean =
        query.any { it in 'a'..'z' || it in 'A'..'Z' } && !TitleNormalizer.containsArabic(query)

    /** Word-level matching of a query against a title. */
    fun titleMatches(query: String, title: String): Boolean {
        val queryWords = query.words()
        val titleWords = title.words()
        if (queryWords.isEmpty() || titleWords.isEmpty()) return false
        // All query words except the last must appear as whole words in the title;
        // the last only as a word start ("One Piece" -> "One Piece Film").
        val leading = queryWords.dropLast(1)
        if (leading.all { it in titleWords } &&
            titleWords.any { it.startsWith(queryWords.last()) }
        ) return true
        // Joined query words against the joined title, starting at a word boundary.
        val squashed = queryWords.joinToString("")
        return squashed.length >= 4 &&
            titleWords.indices.any { i ->
                titleWords.drop(i).joinToString("").startsWith(squashed)
            }
    }

    private fun String.words(): List<String> {
        val folded = TitleNormalizer.normalizeLatin(
            lowercase(Locale.ROOT)
                .map { accentFolds.getOrDefault(it, it) }
                .joinToString("")
                .replace("&", " and ")
        )
            ?.split(' ')
            .orEmpty()
        // content words as the signal; only if nothing remains, all words as fallback
        val content = folded.filter { it !in fillerWords }
        return content.ifEmpty { folded }
    }
}
