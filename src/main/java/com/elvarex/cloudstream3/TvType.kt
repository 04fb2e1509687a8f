package com.elvarex.cloudstream3

/** The kind of media a provider serves. */
enum class TvType {
    Movie,
    AnimeMovie,
    TvSeries,
    Cartoon,
    Anime,
    OVA,
    Torrent,
    Documentary,
    AsianDrama,
    Live,
    NSFW,
    Others,
    Music,
    AudioBook,
    CustomMedia,
    Audio,
    Podcast,
}

/** A single playable title rather than episodes. */
fun TvType.isMovieType(): Boolean = this == TvType.Movie || this == TvType.AnimeMovie || this == TvType.Torrent
