/*
 * Movies catalog screen: it reuses WolfCatalogFragment and supplies the Movie media kind, the
 * Movies nav destination, a title and an empty-state string.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * The Movies world — a [WolfCatalogFragment] over [MediaKind.Movie].
 */
class WolfMoviesFragment : WolfCatalogFragment() {
    override val world: MediaKind = MediaKind.Movie
    override val destination: WolfDestination = WolfDestination.Movies
    override val titleRes: Int = R.string.wolf_nav_movies
    override val emptyRes: Int = R.string.wolf_movies_empty
}
