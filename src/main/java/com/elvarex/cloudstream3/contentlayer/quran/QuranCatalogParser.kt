package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Pure parsing and validation of Quran catalog responses.
 *
 * Takes only the response bodies (no Android or OkHttp types). Malformed
 * entries are skipped rather than failing the whole catalog; structural
 * problems (missing arrays, wrong surah count, no usable reciters) are
 * reported via [InvalidCatalogException].
 */
object QuranCatalogParser {

    /**
     * Thrown only for structural failures; a single bad reciter, recording or surah entry is
     * dropped by the mapNotNull chains instead of raising this.
     */
    class InvalidCatalogException(message: String) : Exception(message)

    /**
     * ignoreUnknownKeys applies to decode, so stored catalog text with extra fields still decodes;
     * parseToJsonElement is not affected by it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The Arabic bodies are required and decide which reciters and surahs exist, while the English
     * bodies only supply display names, falling back to the Arabic name when absent, blank or
     * unparseable; fetchedAt is passed through unchanged.
     */
    fun parse(
        recitersArJson: String,
        recitersEnJson: String?,
        suwarArJson: String,
        suwarEnJson: String?,
        fetchedAt: Long,
    ): QuranCatalog {
        // Surahs are parsed first, so a wrong surah count throws before any reciter work is done.
        val surahs = parseSurahs(suwarArJson, suwarEnJson)
        // runCatching turns any English parse failure into an empty map; entries without an id
        // land under the null key, which lookups by a real id never reach, and duplicate ids keep
        // the last entry.
        val enReciters = recitersEnJson
            ?.let { runCatching { reciterArray(it) }.getOrNull() }
            ?.associateBy { it.int("id") }
            .orEmpty()

        // Unlike the English body, a missing reciters array here propagates
        // InvalidCatalogException out of parse.
        val reciters = reciterArray(recitersArJson).mapNotNull { r ->
            val id = r.int("id") ?: return@mapNotNull null
            val enReciter = enReciters[id]
            val enRecordings = enReciter?.array("moshaf")
                ?.mapNotNull { it as? JsonObject }
                ?.associateBy { it.int("id") } ?: emptyMap()

            // Recordings are deduplicated keeping the first, then ordered by id, e.g. ids 12, 5,
            // 12 become 5, 12.
            val recordings = r.array("moshaf")
                ?.mapNotNull { (it as? JsonObject)?.toRecording(id, enRecordings) }
                ?.distinctBy { it.id }
                ?.sortedBy { it.id }
                .orEmpty()
            // A reciter with no recording that passes toRecording is dropped entirely.
            if (recordings.isEmpty()) return@mapNotNull null

            val nameAr = r.str("name")?.trim().orEmpty()
            val nameEn = enReciter?.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: nameAr
            if (nameAr.isBlank()) return@mapNotNull null
            // The distinctBy after this call keeps the first reciter for a repeated id.
            QuranReciter(
                id = id,
                nameAr = nameAr,
                nameEn = nameEn,
                recordings = recordings,
                featuredRank = QuranFeatured.rankOf(id),
            )
        }.distinctBy { it.id }

        // This also fires when the array exists but every entry was filtered out.
        if (reciters.isEmpty()) throw InvalidCatalogException("no reciters")
        return QuranCatalog(reciters = reciters, surahs = surahs, fetchedAt = fetchedAt)
    }

    fun encode(catalog: QuranCatalog): String = json.encodeToString(QuranCatalog.serializer(), catalog)
    fun decode(text: String): QuranCatalog = json.decodeFromString(QuranCatalog.serializer(), text)

    private fun reciterArray(text: String): List<JsonObject> {
        // Malformed JSON or a non-object top level throws the library's own exception, not
        // InvalidCatalogException.
        val arr = json.parseToJsonElement(text).jsonObject["reciters"] as? JsonArray
            ?: throw InvalidCatalogException("no reciters array")
        return arr.mapNotNull { it as? JsonObject }
    }

    private fun JsonObject.toRecording(
        reciterId: Int,
        enRecordings: Map<Int?, JsonObject>,
    ): QuranRecording? {
        val id = int("id") ?: return null
        val server = audioServer(str("server")) ?: return null
        // Non-numeric and out-of-range items are dropped, e.g. "3, 1,x,200,3" becomes [1, 3].
        val surahAllowlist = str("surah_list").orEmpty().split(",")
            .mapNotNull { it.trim().toIntOrNull()?.takeIf { n -> n in 1..QURAN_SURAH_COUNT } }
            .distinct().sorted()
        if (surahAllowlist.isEmpty()) return null

        val nameAr = str("name")?.trim().orEmpty()
        // The English name is looked up by recording id within the same reciter's English moshaf
        // list.
        val nameEn = enRecordings[id]?.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: nameAr
        return QuranRecording(
            id = id,
            reciterId = reciterId,
            nameAr = nameAr,
            nameEn = nameEn,
            rewayaId = int("rewaya_id") ?: 0,
            moshafType = int("moshaf_type") ?: 0,
            server = server,
            surahs = surahAllowlist,
        )
    }

    /**
     * Validates a catalog-supplied recording server and returns the absolute
     * https origin to use for per-surah URLs, or null when it fails the
     * policy: http or https input (always returned as https), host must end
     * with `.mp3quran.net` and use DNS-style label characters only, and the
     * path must be non-empty with no dot-segments, query, fragment or
     * whitespace.
     */
    fun audioServer(raw: String?): String? {
        if (raw == null) return null
        // Unescapes "\/" sequences so an escaped URL passes the prefix checks.
        val cleaned = raw.trim().replace("\\/", "/")
        val rest = when {
            cleaned.startsWith("https://") -> cleaned.removePrefix("https://")
            cleaned.startsWith("http://") -> cleaned.removePrefix("http://")
            else -> return null
        }
        // Lowercasing first means mixed-case hosts still match the suffix; a port or userinfo
        // leaves ':' or '@' in the host, which the next check rejects.
        val host = rest.substringBefore('/').lowercase()
        if (!host.endsWith(AUDIO_HOST_SUFFIX)) return null
        if (host.any { !it.isLetterOrDigit() && it != '.' && it != '-' }) return null
        val path = rest.substring(host.length)
        // Any ".." substring is rejected, even one inside a file name.
        if (path.isEmpty() || path.contains("..")) return null
        if (path.any { it.isWhitespace() || it == '?' || it == '#' }) return null
        // The trailing slash lets callers append per-surah file names directly.
        val normalizedPath = if (path.endsWith('/')) path else "$path/"
        return "https://$host$normalizedPath"
    }

    private fun parseSurahs(arText: String, enText: String?): List<QuranSurah> {
        val enSurahs = enText
            ?.let { runCatching { surahArray(it) }.getOrNull() }
            ?.associateBy { it.int("id") }
            .orEmpty()
        val surahs = surahArray(arText).mapNotNull { s ->
            val number = s.int("id")?.takeIf { it in 1..QURAN_SURAH_COUNT } ?: return@mapNotNull null
            val nameAr = s.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val nameEn = enSurahs[number]?.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: nameAr
            // makki is true only when makkia reads as the integer 1, whether sent as a number or a
            // quoted string.
            QuranSurah(number = number, nameAr = nameAr, nameEn = nameEn, makki = s.int("makkia") == 1)
        }.distinctBy { it.number }.sortedBy { it.number }
        // Because out-of-range numbers and duplicates were removed first, passing this check means
        // each surah number from 1 to QURAN_SURAH_COUNT appears exactly once.
        if (surahs.size != QURAN_SURAH_COUNT) throw InvalidCatalogException("expected 114 surahs, got ${surahs.size}")
        return surahs
    }

    private fun surahArray(text: String): List<JsonObject> {
        val arr = json.parseToJsonElement(text).jsonObject["suwar"] as? JsonArray
            ?: throw InvalidCatalogException("no suwar array")
        return arr.mapNotNull { it as? JsonObject }
    }

    /**
     * Yields null for JSON null, objects and arrays; numbers and booleans come back as their text.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String): Int? {
        val p = this[key] as? JsonPrimitive ?: return null
        // Accepts numeric or quoted values, e.g. 7, "7" and " 7 " all give 7; JSON null gives
        // null.
        return p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull()
    }

    // Returns null instead of throwing when the key holds something other
    // than an array, so one bad entry does not discard the whole fetch.
    private fun JsonObject.array(key: String): JsonArray? =
        runCatching { this[key]?.jsonArray }.getOrNull()

    /**
     * The leading dot means the bare domain itself fails the endsWith check and only subdomains
     * pass.
     */
    private const val AUDIO_HOST_SUFFIX = ".mp3quran.net"
}
