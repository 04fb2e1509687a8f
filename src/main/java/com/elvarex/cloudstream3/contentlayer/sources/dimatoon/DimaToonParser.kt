package com.elvarex.cloudstream3.contentlayer.sources.dimatoon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pure, network-free logic for the DimaToon source: decoding the category and episode
 * lists, cleaning names, folding categories into franchises and parsing episode bodies.
 */
object DimaToonParser {

    private val json = Json { ignoreUnknownKeys = true }

    fun terms(body: String): List<Term> = runCatching {
        json.decodeFromString(ListSerializer(Term.serializer()), body)
    }.getOrElse { emptyList() }

    fun episodes(body: String): List<Episode> = runCatching {
        json.decodeFromString(ListSerializer(Episode.serializer()), body)
    }.getOrElse { emptyList() }

    // ── Names ────────────────────────────────────────────────────────────────

    fun clean(name: String): String = unescape(name)
        .replace(invisible, "")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Splits a name into the bare title and its part number, or null when the title
     * carries no recognised part number.
     */
    fun splitPart(name: String): Pair<String, Int?> {
        val text = clean(name)
        val match = partWord.find(text) ?: return text to null
        val number = match.groupValues[1].toIntOrNull()
            ?: match.groupValues[1].let { ordinals[it] }
            ?: return text to null
        return text.substring(0, match.range.first).trim() to number
    }

    /** Groups a flat category list into series we can play in Cloudstream. */
    fun franchises(terms: List<Term>): List<Franchise> {
        val byTitle = terms.filter { it.count > 0 }
            .groupBy { splitPart(it.name).first }
            .mapValues { (_, parts) -> parts.map { it to splitPart(it.name).second } }

        val result = mutableListOf<Franchise>()
        for ((title, parts) in byTitle) {
            // Exactly one bare title alongside a numbered run: the bare entry becomes
            // season 1, but only when no other part already claims season 1.
            val numbers = parts.mapNotNull { it.second }
            var canonical = parts
            val bare = parts.filter { it.second == null }
            if (bare.size == 1 && parts.size > 1) {
                canonical = if (1 !in numbers) parts.map { (term, season) ->
                    if (season == null) term to 1 else term to season
                } else parts
            }

            val distinct = canonical.all { it.second != null } &&
                canonical.map { it.second }.distinct().size == canonical.size

            result += when {
                canonical.size == 1 -> {
                    val (term, season) = canonical.single()
                    listOf(Franchise(title, listOf(Part(term, season?.takeIf { it >= 2 }))))
                }
                distinct -> listOf(Franchise(
                    title,
                    canonical.sortedBy { it.second }.map { Part(it.first, it.second) },
                ))
                // Otherwise every term stands alone as its own franchise.
                else -> canonical.map { (term, _) ->
                    Franchise(clean(term.name), listOf(Part(term, null)))
                }
            }
        }
        return result
    }

    fun poster(term: Term): String? = image.find(term.description)?.groupValues?.get(1)

    // ── Episodes ─────────────────────────────────────────────────────────────

    /**
     * Returns the playable stream for an episode, or null when the post has neither a
     * video source nor an iframe.
     */
    fun parseEpisode(episode: Episode): ParsedEpisode? {
        val body = episode.content.rendered
        val direct = source.find(body)?.groupValues?.get(1)
            ?: videoSrc.find(body)?.groupValues?.get(1)
        val embed = iframe.find(body)?.groupValues?.get(1)
        if (direct == null && embed == null) return null

        val name = clean(episode.title.rendered)
        val number = episodeNumber.find(name)?.groupValues?.get(1)?.toIntOrNull()
        return ParsedEpisode(number, name, Playable(direct?.let(::unescape), embed?.let(::unescape)))
    }

    // ── URLs ─────────────────────────────────────────────────────────────────

    fun slugOf(url: String): String? {
        val slug = url.substringBefore('?').substringBefore('#')
            .trimEnd('/').substringAfterLast("/cartoon/", "")
        return slug.takeIf { it.isNotBlank() && '/' !in it }
    }

    private fun unescape(text: String): String = text
        .replace("&#8211;", "–")
        .replace("&#8217;", "’")
        .replace("&#038;", "&")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#039;", "'")
        .replace("&nbsp;", " ")

    // ── Shapes ───────────────────────────────────────────────────────────────

    @Serializable data class Term(
        @SerialName("id") val id: Int,
        val name: String,
        val slug: String = "",
        val count: Int = 0,
        val link: String = "",
        val description: String = "",
    )

    @Serializable data class Episode(
        @SerialName("id") val id: Int,
        val title: Rendered = Rendered(),
        val link: String = "",
        val content: Rendered = Rendered(),
    )

    @Serializable data class Rendered(val rendered: String = "")

    /** One folded series: an ordered list of category terms that form its parts. */
    data class Franchise(val title: String, val parts: List<Part>) {
        val first: Part get() = parts.first()

        /** A single part whose title matches [movieWord] and that holds at most one post. */
        val isMovie: Boolean get() = parts.size == 1 &&
            movieWord.containsMatchIn(title) && first.term.count <= 1
    }

    /** A category term and the season number it becomes, null for a one-part title. */
    data class Part(val term: Term, val season: Int?)

    data class ParsedEpisode(val number: Int?, val name: String, val playable: Playable)

    /** The playable URLs of an episode, encodable to and from a single line. */
    data class Playable(val video: String?, val embed: String?) {
        fun encode(): String = "$magic|${video.orEmpty()}|${embed.orEmpty()}"

        companion object {
            fun decode(data: String): Playable? {
                val parts = data.split('|')
                if (parts.size != 3 || parts[0] != magic) return null
                return Playable(parts[1].takeIf { it.isNotBlank() }, parts[2].takeIf { it.isNotBlank() })
                    .takeIf { it.video != null || it.embed != null }
            }
        }
    }

    private const val magic = "dimatoon"

    private val source = Regex("""<source[^>]+src="([^"]+)"""")
    private val videoSrc = Regex("""<video[^>]+src="([^"]+)"""")
    private val iframe = Regex("""<iframe[^>]+src="([^"]+)"""")
    private val image = Regex("""<img[^>]+src="([^"]+)"""")
    private val episodeNumber = Regex("""(?:ال)?حلق[ةه]\s*(\d+)""")
    private val invisible = Regex("[\u200B-\u200F\u202A-\u202E\u2066-\u2069\uFEFF]")
    private val partWord = Regex("""(?:ال)?(?:جزء|موسم)\s+(\d+|\S+)\s*$""")
    private val movieWord = Regex("فيلم")

    private val ordinals = mapOf(
        "الأول" to 1, "الاول" to 1, "الثاني" to 2, "الثالث" to 3, "الرابع" to 4, "الخامس" to 5,
        "السادس" to 6, "السابع" to 7, "الثامن" to 8, "التاسع" to 9, "العاشر" to 10,
    )
}
