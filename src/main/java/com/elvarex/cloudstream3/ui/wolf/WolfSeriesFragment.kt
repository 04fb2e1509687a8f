/*
 * Configures the shared catalogue screen for TV series by supplying its media kind, navigation
 * destination, and title and empty-state strings.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind

/** Catalogue screen for the TV series world. */
class WolfSeriesFragment : WolfCatalogFragment() {
    override val world = MediaKind.TvSeries
    override val destination = WolfDestination.Series
    override val titleRes = R.string.wolf_nav_series
    override val emptyRes = R.string.wolf_series_empty
}
