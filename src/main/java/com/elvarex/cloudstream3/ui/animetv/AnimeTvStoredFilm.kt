package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.MediaKind

object AnimeTvStoredFilm {
    /**
     * Same movie when both are movies, the stored pages are a larger superset of [pages]
     * and the years, if both known, differ by at most one.
     */
    fun sameFilm(
        storedKind: MediaKind,
        storedYear: Int?,
        storedPages: List<Pair<String, String>>,
        kind: MediaKind,
        year: Int?,
        pages: List<Pair<String, String>>,
    ): Boolean {
        if (kind != MediaKind.Movie || storedKind != MediaKind.Movie) return false
        // Equal-sized lists never match; the stored list must hold strictly more pages.
        if (pages.isEmpty() || storedPages.size <= pages.size) return false
        // Years 2019 and 2020 pass, 2019 and 2021 fail; a null year skips this check.
        if (year != null && storedYear != null && kotlin.math.abs(year - storedYear) > 1) {
            return false
        }
        // Pairs compare by value; every given page must appear in the stored list.
        if (pages.isNotEmpty() && pages.any { page -> !storedPages.contains(page) }) {
            return false
        }
        return true
    }

    /**
     * Same series when the kinds match and the stored page list is a larger superset of [pages].
     */
    fun sameEpisodicTitle(
        storedKind: MediaKind,
        storedPages: List<Pair<String, String>>,
        kind: MediaKind,
        pages: List<Pair<String, String>>,
    ): Boolean {
        // Any non-movie kind qualifies, as long as both kinds are equal.
        if (kind == MediaKind.Movie || kind != storedKind) return false
        if (pages.isEmpty() || storedPages.size <= pages.size) return false
        if (pages.isNotEmpty() && pages.any { page -> !storedPages.contains(page) }) {
            return false
        }
        return true
    }
}
