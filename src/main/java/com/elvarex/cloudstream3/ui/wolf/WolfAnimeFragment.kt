package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * The Wolf Anime catalog: the anime world in the shared catalog renderer.
 */
class WolfAnimeFragment : WolfCatalogFragment() {
    /**
     * Only these four values are set here; layout and loading come from WolfCatalogFragment.
     */
    override val world: MediaKind = MediaKind.Anime
    override val destination: WolfDestination = WolfDestination.Anime
    override val titleRes: Int = R.string.wolf_nav_anime
    override val emptyRes: Int = R.string.wolf_anime_empty
}
