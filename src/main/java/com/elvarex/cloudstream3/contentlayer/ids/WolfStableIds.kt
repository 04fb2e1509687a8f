package com.elvarex.cloudstream3.contentlayer.ids

import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds

/**
 * Stable content ids: trusted external ids when present, plus the unified id kept as a
 * "wolf:" alias so rows keyed by it still match.
 */
object WolfStableIds {
    fun of(
        external: ContentExternalIds,
        unifiedId: String,
        extras: List<String> = emptyList(),
    ): WolfContentIdentity {
        val trusted = linkedSetOf<String>()
        fun add(prefix: String, v: String?) {
            if (!v.isNullOrBlank() && v.matches(TAIL)) trusted.add("$prefix:$v")
        }
        add("mal", external.malId?.toString())
        add("anilist", external.anilistId?.toString())
        add("tmdb", external.tmdbId?.toString())
        add("imdb", imdb(external.imdbId))
        // Extra ids already in "wolf:" shape join the set when well-formed.
        extras.forEach { a -> if (a.startsWith("wolf:") && a.length in 7..160 && a.substringAfter(':').matches(TAIL)) trusted.add(a) }

        // Unified id stays as an alias.
        val legacyAlias = "wolf:" + unifiedId.removePrefix("unified:").filter {
            it.isLetterOrDigit() || it in ":_.|-"
        }.take(80)
        if (legacyAlias.length > 6) trusted.add(legacyAlias)

        // Primary stable id: best trusted external id; else the first alias.
        val stable = trusted.firstOrNull { it.startsWith("mal:") }
            ?: trusted.firstOrNull { it.startsWith("anilist:") }
            ?: trusted.firstOrNull { it.startsWith("tmdb:") }
            ?: trusted.firstOrNull { it.startsWith("imdb:") }
            ?: trusted.first()
        return WolfContentIdentity(stable, trusted.toList())
    }

    /** Episode key for the watch id: clamped season and episode, movies "movie". */
    fun episodeKey(season: Int?, episode: Int?, isMovie: Boolean): String =
        if (isMovie || episode == null) "movie" else "s" + (season ?: 1).coerceIn(0, 9999) + "e" + episode.coerceIn(0, 99999)

    private fun imdb(raw: String?): String? {
        val v = raw?.trim()?.lowercase() ?: return null
        return when {
            v.startsWith("tt") && v.length > 2 && v.drop(2).all { it.isDigit() } -> v
            v.isNotEmpty() && v.all { it.isDigit() } -> "tt$v"
            else -> null
        }
    }

    // Allowed shape for id values.
    private val TAIL = Regex("[\\p{L}\\p{N}:_.|-]+")
}
