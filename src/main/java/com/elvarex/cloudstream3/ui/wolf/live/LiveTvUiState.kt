package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Everything the live-TV screen renders, as one immutable value.
 *
 * @property hasIndex true once an index exists.
 * @property refreshing a background sync is in flight.
 * @property failed the last sync failed.
 * @property side the left-rail rows.
 * @property activeSideKey which rail row is active.
 * @property page the right-side content, or null.
 * @property searching the home page is in search mode.
 */
data class LiveTvUiState(
    val hasIndex: Boolean = false,
    val refreshing: Boolean = false,
    val failed: Boolean = false,
    val side: List<LiveSideItem> = emptyList(),
    val activeSideKey: String = LiveSection.Favorites.key,
    val page: LivePage? = null,
    val searching: Boolean = false,
)
