package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Works out which film a record is from its titles: a franchise root plus
 * either a numbered installment or an installment subtitle. Used to fold
 * film records of the movie bin into their twins in the anime bin.
 */
internal object FilmIdentity {

    data class Film(
        val root: String,
        val franchise: String?,
        val number: Int?,
        val subtitle: String?,
    )

    /** "<franchise> movie <n>" with an optional subtitle. */
    private val numbered =
        Regex("^(.+?) movie (\\d{1,2})(?: (.+))?$")
    private val articles = Regex("^(?:the|a|an) ")
    private val fillers = setOf("the", "a", "an", "of", "part", "movie", "film", "and")

    /** Every film reading of the English, romaji and display titles, without duplicates. */
    fun parse(titles: NormalizedTitles): List<Film> {
        val keys = listOfNotNull(titles.english, titles.romaji, TitleNormalizer.normalizeLatin(titles.display))
            .mapNotNull { TitleNormalizer.romajiFold(it.trim().takeIf { value -> value.isNotBlank() }) }
            .distinct()
        return keys
            .flatMap(::parseKey)
            .distinct()
    }

    private fun parseKey(key: String): List<Film> {
        val result = mutableListOf<Film>()

        // "<franchise> movie <n>"
        numbered.matchEntire(key)?.let { m ->
            val franchise = m.groupValues[1].trim()
            val root = rootOf(franchise)
            val number = m.groupValues[2].toInt()
            if (root != null && number >= 1) {
                result += Film(root, franchise, number, subtitleOf(m.groupValues[3]))
            }
        }

        // "<franchise> the movie <subtitle>"; when nothing follows the marker,
        // the subtitle is looked for in front of the franchise instead.
        val tokens = key.split(' ').filter { it.isNotBlank() }
        val markerAt = (0 until tokens.size - 1)
            .firstOrNull { tokens[it] == "the" && tokens[it + 1] == "movie" }
        if (markerAt != null) {
            val before = tokens.subList(0, markerAt)
            val after = tokens.subList(markerAt + 2, tokens.size)
            if (after.isEmpty()) {
                // Try every split of the leading words into subtitle and franchise.
                for (i in 1 until before.size) {
                    val theme = subtitleOf(before.subList(0, i).joinToString(" ")) ?: continue
                    val root = rootOf(before.subList(i, before.size).joinToString(" ")) ?: continue
                    result += Film(root, franchise = null, number = null, subtitle = theme)
                }
            } else {
                val root = rootOf(before.joinToString(" "))
                val subtitle = subtitleOf(after.joinToString(" "))
                if (root != null && subtitle != null) {
                    result += Film(root, null, null, subtitle)
                }
            }
        }
        return result
    }

    private fun rootOf(franchise: String): String? {
        val root = franchise.split(' ').firstOrNull { it.isNotBlank() } ?: return null
        return root.takeIf { it.count(Char::isLetter) >= 3 && it !in fillers }
    }

    private fun subtitleOf(raw: String?): String? {
        val subtitle = raw?.trim()?.replace(articles, "")?.trim().orEmpty()
        if (subtitle.isEmpty()) return null
        // Needs at least one word that is neither a filler nor a bare number.
        val informative = subtitle.split(' ').any { word ->
            word !in fillers && word.any { !it.isDigit() }
        }
        return subtitle.takeIf { informative && it.count(Char::isLetter) >= 4 }
    }

    /**
     * Same film if the roots match and either the subtitles match, or the
     * franchise and number match and the subtitles don't contradict each other.
     */
    fun sameFilm(a: List<Film>, b: List<Film>): Boolean = a.any { x ->
        b.any { y ->
            x.root == y.root && (
                (x.subtitle != null && x.subtitle == y.subtitle) ||
                    (
                        x.franchise != null && x.franchise == y.franchise &&
                            x.number != null && x.number == y.number &&
                            (
                                x.subtitle == null || y.subtitle == null ||
                                    x.subtitle == y.subtitle
                                )
                        )
                )
        }
    }

    /** The distinct roots of [films]. */
    fun blockingRoots(films: List<Film>): Set<String> = films.mapTo(HashSet(), Film::root)

    fun isFilm(kind: MediaKind, typeLabel: String?): Boolean = when (typeLabel) {
        "AnimeMovie", "Movie" -> true
        "" -> false
        // Without a type label the media kind decides.
        null -> kind == MediaKind.Movie
        else -> false
    }

    /**
     * Folds film records of [movies] into the matching film records of [anime].
     * The anime record absorbs its twin, unless only the movie record is
     * visible; then the movie record absorbs the anime one instead.
     */
    fun foldTwins(
        anime: List<UnifiedContent>,
        movies: List<UnifiedContent>,
    ): Pair<List<UnifiedContent>, List<UnifiedContent>> {
        if (anime.isEmpty() || movies.isEmpty()) return anime to movies
        val films = anime
            .mapIndexedNotNull { index, record ->
                if (!isFilm(record.mediaKind, record.mediaTypeLabel)) return@mapIndexedNotNull null
                val parsed = parse(record.titles)
                if (parsed.isEmpty()) null else Triple(index, record, parsed)
            }
        if (films.isEmpty()) return anime to movies

        val absorbed = HashSet<Int>()
        val survivors = anime.toMutableList()
        val remaining = mutableListOf<UnifiedContent>()
        val claimed = HashSet<Int>()
        for (movie in movies) {
            val movieFilms = if (isFilm(movie.mediaKind, movie.mediaTypeLabel)) {
                parse(movie.titles)
            } else {
                emptyList()
            }
            val match = if (movieFilms.isEmpty()) {
                null
            } else {
                films.firstOrNull { (index, record, parsed) ->
                    index !in claimed &&
                        DuplicateMatcher.yearsCompatible(record.year, movie.year) &&
                        sameFilm(parsed, movieFilms)
                }
            }
            if (match == null) {
                remaining += movie
                continue
            }
            val (index, record) = match
            claimed += index
            if (PlayableContent.isVisible(record) || !PlayableContent.isVisible(movie)) {
                survivors[index] = absorb(record, movie)
            } else {
                remaining += absorb(movie, record)
                absorbed += index
            }
        }
        return survivors.filterIndexed { i, _ -> i !in absorbed } to remaining
    }

    /** Union metadata with [keep] winning on conflicts, providers deduplicated by provider and URL. */
    private fun absorb(keep: UnifiedContent, other: UnifiedContent): UnifiedContent = keep.copy(
        titles = keep.titles.copy(
            english = keep.titles.english ?: other.titles.english,
            romaji = keep.titles.romaji ?: other.titles.romaji,
            arabic = keep.titles.arabic ?: other.titles.arabic,
        ),
        posterUrl = keep.posterUrl ?: other.posterUrl,
        year = keep.year ?: other.year,
        providers = (keep.providers + other.providers).distinctBy { "${it.providerId}|${it.url}" },
    )
}
