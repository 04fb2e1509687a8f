/*
 * Ties one provider id to a map from shelf to library route, plus a walk version that defaults to
 * 1. A shelf missing from the map has no route for that provider. The companion factories build
 * fixed configurations: the two Akwam ones take their provider id and routes from an AkwamLibrary,
 * while Q-Drama builds its route by hand.
 */
package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.catalog.AkwamLibrary
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute

/** A provider's Arabic-library routes, declared per shelf. */
data class RegionalSource(
    val providerId: String,
    val routes: Map<RegionalShelf, LibraryRoute>,
    val walkVersion: Int = 1,
) {
    companion object {
        /**
         * Only the PLAYS and SERIES shelves get routes here. When no library is passed, a new
         * default one is built on each call.
         */
        fun akwam(library: AkwamLibrary = AkwamLibrary(2026)): RegionalSource =
            RegionalSource(
                providerId = library.providerId,
                routes = mapOf(
                    // Plays come from Akwam's shows category (45)
                    RegionalShelf.PLAYS to library.showsRoute(45),
                    RegionalShelf.SERIES to library.arabicSeriesRoute(),
                ),
            )

        /**
         * Both shelves use the same dubbed route call, with false for series and true for movies.
         */
        fun akwamCartoons(library: AkwamLibrary = AkwamLibrary(2026)): RegionalSource =
            RegionalSource(
                providerId = library.providerId,
                routes = mapOf(
                    // Akwam's dubbed cartoons, split into series and movies
                    RegionalShelf.CARTOON_SERIES to library.dubbedRoute(false),
                    RegionalShelf.CARTOON_MOVIES to library.dubbedRoute(true),
                ),
            )

        /** Provider id of Q-Drama. */
        const val QDRAMA_ID = "q-drama"

        /**
         * Only SERIES is mapped. The route's key and providerId are built from QDRAMA_ID, so they
         * stay equal to the source's providerId, and walkVersion is set to 2 instead of the
         * default 1.
         */
        fun qdrama(): RegionalSource =
            RegionalSource(
                providerId = QDRAMA_ID,
                routes = mapOf(
                    RegionalShelf.SERIES to LibraryRoute(
                        providerId = QDRAMA_ID,
                        key = "$QDRAMA_ID:regional:khaleeji-series",
                        name = "مسلسلات خليجية",
                        path = "khaleeji-series",
                        kind = MediaKind.TvSeries,
                    ),
                ),
                walkVersion = 2,
            )
    }
}
