package com.elvarex.cloudstream3.ui.animetv

import android.content.Context
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentForm

/**
 * Card taxonomy labels (Movie / TV Series / Anime / Play), derived from the [MediaKind] a row
 * carries and, where given, its [ContentForm].
 */
object AnimeTvKindLabels {

    /**
     * Narrower than the "  ·  " joiner that heroMeta uses.
     */
    private const val SEPARATOR = " · "

    /** String lookup shaped like `Resources.getString(id, args…)`. */
    fun interface Strings {
        fun get(@androidx.annotation.StringRes id: Int, vararg args: Any?): String
    }

    fun strings(ctx: Context) = Strings { id, args -> ctx.getString(id, *args) }

    /**
     * `R.string` id for a row's kind chip. A PLAY [form] wins over [kind].
     */
    fun kindRes(kind: MediaKind, form: ContentForm? = null): Int = when {
        // A PLAY form is checked before kind, so it overrides Anime, TvSeries and Movie alike.
        form == ContentForm.PLAY -> R.string.wolf_kind_play
        kind == MediaKind.Anime -> R.string.wolf_kind_anime
        kind == MediaKind.TvSeries -> R.string.wolf_kind_series
        else -> R.string.movies_singular
    }

    /**
     * The row's [MediaKind]: from its restored title ref when decodable, else derived from the
     * tv type alone.
     */
    fun kindOf(url: String?, type: TvType?): MediaKind =
        WolfTitleRefs.restore(url)?.mediaKind ?: MediaKind.fromTvType(type)

    /**
     * Either signal is enough: an Anime kind with TvType.AnimeMovie still counts as a film.
     */
    fun isFilm(kind: MediaKind, type: TvType?): Boolean =
            kind == MediaKind.Movie ||
            type == TvType.Movie || type == TvType.AnimeMovie

    /**
     * Poster-card subtitle line: year and kind, dot-joined; anime-movie cards add the movie
     * label. A null [year] is left out.
     */
    fun cardSubtitle(
        kind: MediaKind,
        year: Int?,
        s: Strings,
        form: ContentForm? = null,
        typeLabel: String? = null,
    ): String = listOfNotNull(
        year?.toString(),
        s.get(kindRes(kind, form)),
        if (kind == MediaKind.Anime && typeLabel == "AnimeMovie") s.get(R.string.movies_singular) else null,
    ).joinToString(SEPARATOR)

    /**
     * Resume-card label. Films label by kind alone. Episodes produce the kind word followed by
     * the season/episode label; the kind word is left out when [showKind] is false or when a
     * series entry has both season and episode. Returns null when nothing is left.
     */
    fun resumeLabel(
        kind: MediaKind,
        film: Boolean,
        season: Int?,
        episode: Int?,
        showKind: Boolean,
        s: Strings,
    ): String? = if (film) {
        s.get(R.string.movies_singular)
    } else {
        val se = when {
            // Without an episode there is no season/episode label, even when a season is given.
            episode == null -> null
            season != null -> s.get(R.string.animetv_season_episode_label, season, episode)
            else -> s.get(R.string.animetv_episode_label, episode)
        }
        // A series entry with season and episode needs no kind word in front
        val kindWord = when {
            !showKind -> null
            kind == MediaKind.TvSeries && season != null && episode != null -> null
            else -> s.get(kindRes(kind))
        }
        // With showKind false and no episode, the empty join becomes null, so callers can hide the
        // label.
        listOfNotNull(kindWord, se)
            .joinToString(SEPARATOR)
            .ifEmpty { null }
    }

    /**
     * Hero meta line: year and kind, followed by the dot-separated parts of [subtitle], with
     * duplicates collapsed and the "in my list" marker appended for a [favorite].
     */
    fun heroMeta(
        kind: MediaKind?,
        year: Int?,
        subtitle: String?,
        favorite: Boolean,
        s: Strings,
        form: ContentForm? = null,
    ): String {
        val head = listOfNotNull(
            year?.toString(),
            kind?.let { s.get(kindRes(it, form)) },
        )
        // Splitting on " · " also cuts inside "  ·  " and leaves stray spaces, which trim removes.
        // For example, "2020  ·  HD" gives "2020" and "HD".
        val extras = (subtitle ?: "")
            .split(" · ", "  ·  ")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // distinct runs before the favorite marker is added. For example, head [2020, Anime] with
        // subtitle "2020 · Anime · HD" gives "2020  ·  Anime  ·  HD".
        return (head + extras)
            .distinct()
            .plus(listOfNotNull(if (favorite) s.get(R.string.animetv_in_my_list) else null))
            .joinToString("  ·  ")
    }
}
