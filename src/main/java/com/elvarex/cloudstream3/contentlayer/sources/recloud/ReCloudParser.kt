package com.elvarex.cloudstream3.contentlayer.sources.recloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Pure helpers for ReCloud: AniList metadata parsing, episode addressing and
 * extraction of playlists and subtitles from the embed and sources responses.
 */
internal object ReCloudParser {
    /** Subtitle languages offered: Arabic, then English. */
    val subtitleLanguages = listOf("ar", "en")
    /**
     * Both queries share these fields, so `Media` must decode either response.
     */
    private const val MEDIA_FIELDS =
        "id idMal title{romaji english native} episodes status " +
            "nextAiringEpisode{episode} coverImage{large extraLarge} " +
            "bannerImage format seasonYear description genres"

    // AniList search by title.
    const val SEARCH_QUERY =
        "query(\$s:String){Page(perPage:12){media(search:\$s,type:ANIME,isAdult:false){" +
            MEDIA_FIELDS +
            "}}}"

    // A single AniList entry by id, with its relations.
    const val MEDIA_QUERY =
        "query(\$id:Int){Media(id:\$id,type:ANIME){" +
            MEDIA_FIELDS +
            " relations{edges{relationType node{format}}}}}"

    private val json = Json { ignoreUnknownKeys = true }

    const val ENGLISH = "English"
    const val ARABIC = "Arabic"

    /**
     * The url stops at the first quote of either kind.
     */
    private val sourcesUrl = Regex("""sourcesUrl\s*=\s*['"]([^'"]+)['"]""")
    private val htmlTag = Regex("<[^>]+>")

    // "2nd Season" is rewritten as "Season 2".
    private val ordinalSeason = Regex("""\b(\d{1,2})(?:st|nd|rd|th)\s+season\b""", RegexOption.IGNORE_CASE)

    // A season named in a title: "2nd Season" or "Season 3".
    private val seasonInTitle =
        Regex("""\b(\d{1,2})(?:st|nd|rd|th)\s+season\b|\bseason\s+(\d{1,2})\b""", RegexOption.IGNORE_CASE)

    /** The numeric id that follows `/anime/` in a url. */
    private val idInUrl = Regex("""/anime/(\d{1,9})(?:[/?#]|$)""")

    // "PV2", "CM3", "Trailer" and the like in a title mark a promotional entry.
    private val promoTitle = Regex("""\b(PV|CM)\d*\b""")
    private val promoWords = Regex("""\b(trailer|teaser)\b""", RegexOption.IGNORE_CASE)
    fun searchMedia(body: String): List<Media> =
        runCatching {
            // Malformed JSON or a missing page gives an empty list, not an error.
            json.decodeFromString<SearchEnvelope>(body).data?.page?.media
        }.getOrNull().orEmpty()

    fun media(body: String): Media? =
        runCatching { json.decodeFromString<MediaEnvelope>(body).data?.media }.getOrNull()

    /** The first non-blank title, romaji first. */
    fun title(media: Media): String? = listOf(
        media.title?.romaji,
        media.title?.english,
        media.title?.native,
    ).firstOrNull { !it.isNullOrBlank() }?.trim()

    /** The title with ordinal seasons written as "Season N". */
    fun displayTitle(media: Media): String? =
        title(media)?.replace(ordinalSeason) { "Season " + it.groupValues[1] }

    /** The English title, only when it differs from [displayTitle]. */
    fun englishTitle(media: Media): String? {
        // A blank English title counts as missing.
        val official = media.title?.english?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val localized = official.replace(ordinalSeason) { "Season " + it.groupValues[1] }
        // When a romaji title exists, the display title comes from it, so the English title
        // usually survives unless it matches case-insensitively.
        return localized.takeIf { !it.equals(displayTitle(media), ignoreCase = true) }
    }

    /** MUSIC entries and entries whose title names a PV, CM, trailer or teaser. */
    fun isPromo(media: Media): Boolean {
        // MUSIC counts as promotional whatever the title says.
        if (media.format == "MUSIC") return true
        // Only the romaji and English titles are checked.
        return listOfNotNull(media.title?.romaji, media.title?.english).any {
            // `promoTitle` is case-sensitive, so "pv" does not count, and "PVC" fails the word
            // boundary. Trailer and teaser match in any case.
            promoTitle.containsMatchIn(it) || promoWords.containsMatchIn(it)
        }
    }

    /**
     * The episodes that have aired: the one before the next airing episode when that
     * is known, else the total count, else one for a movie.
     */
    fun airedEpisodes(media: Media): Int {
        // An unreleased entry counts 0 even when AniList already lists an episode total.
        if (media.status == "NOT_YET_RELEASED") return 0
        // The next airing episode wins over the total count. Next episode 5 gives 4 aired, and
        // next episode 1 gives 0, never -1.
        media.nextAiringEpisode?.episode?.let { return (it - 1).coerceAtLeast(0) }
        media.episodes?.let { return it }
        return if (media.format == "MOVIE") 1 else 0
    }

    /**
     * Only MOVIE counts, so specials and OVAs are treated as series.
     */
    fun isMovie(media: Media): Boolean = media.format == "MOVIE"

    /**
     * The season number named in the title, else 1 for a TV entry without a TV
     * prequel; null for movies and whenever the season cannot be told.
     */
    fun season(media: Media): Int? {
        if (isMovie(media)) return null
        // A season named in the title wins.
        listOfNotNull(media.title?.romaji, media.title?.english).firstNotNullOfOrNull {
            // Only one of the two groups matched, and the other is empty. For "Season 3" the
            // groups are "" and "3", giving 3. A season of 0 returns null here and skips the
            // relations check.
            seasonInTitle.find(it)?.groupValues?.drop(1)?.firstOrNull { n -> n.isNotEmpty() }?.toIntOrNull()
        }?.let { return it.takeIf { n -> n in 1..99 } }
        // Search results are fetched without relations, so untitled seasons from a search always
        // give null. Only `MEDIA_QUERY` entries can reach 1.
        val relations = media.relations ?: return null
        // Only a TV prequel means this is not the first season.
        if (!isTv(media.format)) return null
        val prequel = relations.edges.any {
            it.relationType == "PREQUEL" && isTv(it.node?.format)
        }
        return if (prequel) null else 1
    }

    private fun isTv(format: String?): Boolean = format == "TV" || format == "TV_SHORT"

    /**
     * `<br>` becomes a newline before tags are stripped, or the tag pattern would delete it.
     * `&amp;` is decoded last, so "&amp;quot;" ends as "&quot;" rather than a quote.
     */
    fun plot(media: Media): String? = media.description
        ?.replace("<br>", "\n")
        ?.replace(htmlTag, "")
        ?.replace("&quot;", "\"")
        ?.replace("&amp;", "&")
        ?.replace("&#039;", "'")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun animeUrl(base: String, anilistId: Int): String = "$base/anime/$anilistId"

    /** The AniList id a site slug points at, or null when it names no anime. */
    fun anilistIdOf(url: String): Int? = idInUrl.find(url)?.groupValues?.get(1)?.toIntOrNull()

    /** `anilistId|episode`. */
    fun episodeData(anilistId: Int, episode: Int): String = "$anilistId|$episode"

    fun parseEpisodeData(data: String): Pair<Int, Int>? {
        val parts = data.split('|')
        if (parts.size != 2) return null
        // Both parts must be positive integers. "12|0", "x|3" and "12|3|4" all give null.
        val id = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
        val episode = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
        return id to episode
    }

    fun embedUrl(base: String, anilistId: Int, episode: Int, audio: String): String =
        "$base/embed/ani/$anilistId/$episode/$audio?k=1"

    /** The `sourcesUrl` assigned in an embed page, resolved against [base]. */
    fun sourcesUrl(html: String, base: String): String? =
        sourcesUrl.find(html)?.groupValues?.get(1)?.trim()?.let { resolve(base, it) }

    /** Playlists and subtitle tracks from a sources response. */
    fun streams(body: String, base: String): Streams? {
        val answer = runCatching { json.decodeFromString<SourcesAnswer>(body) }.getOrNull()
            ?: return null
        // `distinct` keeps the first occurrence, so source order is preserved.
        val playlists = answer.sources.mapNotNull { it.file?.let { file -> resolve(base, file) } }
            .distinct()
        if (playlists.isEmpty()) return null
        // A track with no kind is kept as a caption.
        val captions = answer.tracks
            .filter { it.kind == null || it.kind == "captions" || it.kind == "subtitles" }
            .mapNotNull { track ->
                val url = track.file?.let { resolve(base, it) } ?: return@mapNotNull null
                // The label is the whole matching surface, so an unlabeled track has no
                // language we could honestly announce.
                val label = track.label?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                Subtitle(label, url)
            }
            // One subtitle per url.
            .distinctBy { it.url }

        // One subtitle per language. Within it, a track labelled plainly wins over a
        // full one, which wins over signs-only or forced tracks.
        val arabic = captions.filter { isArabic(it.label) }.best(ARABIC)?.copy(label = ARABIC)
        // The label is rewritten to the plain name, so at most one Arabic and one English track
        // are returned, in that order.
        val english = captions.filter { isEnglish(it.label) }.best(ENGLISH)?.copy(label = ENGLISH)
        return Streams(playlists, listOfNotNull(arabic, english))
    }

    /**
     * Ranks are 0 for a plain label, 1 for a full one and 2 for a partial one. Ties keep the
     * earliest track, and an empty list gives null.
     */
    private fun List<Subtitle>.best(plainName: String): Subtitle? = minByOrNull { track ->
        when {
            track.label.equals(plainName, ignoreCase = true) -> 0
            partialTrack.containsMatchIn(track.label) -> 2
            else -> 1
        }
    }

    private val partialTrack =
        Regex("""\b(signs?|songs?|s&s|forced|dubtitles?|ai|commentary|karaoke)\b""", RegexOption.IGNORE_CASE)

    fun isArabic(label: String): Boolean = label.lowercase().let {
        // The lowercase check covers "Arabic…", "ar" and "ar-" tags. The script match runs on the
        // original label.
        it.startsWith("arabic") || it == "ar" || it.startsWith("ar-") || label.contains("\u0639\u0631\u0628\u064a")
    }

    fun isEnglish(label: String): Boolean = label.lowercase().let {
        it.startsWith("english") || it == "en" || it.startsWith("en-") ||
            label.contains("\u0625\u0646\u062c\u0644\u064a\u0632\u064a") ||
            label.contains("\u0627\u0646\u062c\u0644\u064a\u0632\u064a")
    }

    // Only https urls and root-relative paths are accepted.
    private fun resolve(base: String, path: String): String? = when {
        // Plain http urls fall through to null.
        path.startsWith("https://") -> path
        // A "//" path would switch hosts, so it is rejected. "/a.m3u8" becomes base + "/a.m3u8".
        path.startsWith("/") && !path.startsWith("//") -> base + path
        else -> null
    }

    data class Streams(val playlists: List<String>, val subtitles: List<Subtitle>)

    data class Subtitle(val label: String, val url: String)

    @Serializable
    private data class SearchEnvelope(val data: SearchData? = null)

    @Serializable
    private data class SearchData(@SerialName("Page") val page: MediaPage? = null)

    @Serializable
    private data class MediaPage(val media: List<Media> = emptyList())

    @Serializable
    private data class MediaEnvelope(val data: MediaData? = null)

    /** `Media(id:)` answers a single object here, unlike the `Page` query above. */
    @Serializable
    private data class MediaData(@SerialName("Media") val media: Media? = null)

    @Serializable
    private data class SourcesAnswer(val sources: List<Source> = emptyList(), val tracks: List<Track> = emptyList())

    @Serializable
    data class Media(
        val id: Int,
        val title: Title? = null,
        val episodes: Int? = null,
        val status: String? = null,
        val nextAiringEpisode: Airing? = null,
        val coverImage: Cover? = null,
        val bannerImage: String? = null,
        val format: String? = null,
        val seasonYear: Int? = null,
        val description: String? = null,
        val genres: List<String> = emptyList(),
        val idMal: Int? = null,
        val relations: Relations? = null,
    )

    @Serializable
    data class Relations(val edges: List<RelationEdge> = emptyList())

    @Serializable
    data class RelationEdge(val relationType: String? = null, val node: RelationNode? = null)

    @Serializable
    data class RelationNode(val format: String? = null)

    @Serializable
    data class Title(val romaji: String? = null, val english: String? = null, @SerialName("native") val native: String? = null)

    @Serializable
    data class Cover(val large: String? = null, val extraLarge: String? = null)

    @Serializable
    data class Airing(val episode: Int? = null)

    @Serializable
    data class Source(val file: String? = null, val type: String? = null)

    @Serializable
    data class Track(val file: String? = null, val label: String? = null, val kind: String? = null)
}
