package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.serialization.Serializable

/**
 * What a match is based on. A higher [strength] means a more reliable match:
 *  - [ANILIST_ID] matched by AniList id.
 *  - [IMDB_ID] matched by IMDb id.
 *  - [TITLE] matched by title only, the least reliable basis.
 */
@Serializable
enum class MatchEvidence(val strength: Int) {
    /**
     * ANILIST_ID and IMDB_ID share strength 3, so strength alone cannot rank them.
     */
    ANILIST_ID(3),
    IMDB_ID(3),
    TITLE(1),
}
