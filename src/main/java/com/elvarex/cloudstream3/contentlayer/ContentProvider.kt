/*
 * Contract for a content source: its identity, capabilities and media kinds, plus suspend calls
 * that run from search through details and episodes to playback sources. Only search, details and
 * health have no default; the other calls return empty lists, null or nothing, so an
 * implementation overrides just what it supports.
 */
package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.PlaybackCandidate
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef

interface ContentProvider {
    val providerId: String
    val displayName: String
    val capabilities: Set<ProviderCapability>
    val mediaKinds: Set<MediaKind>
    /**
     * Defaults to true; an implementation may override it to switch itself off.
     */
    val isEnabled: Boolean
        get() = true

    suspend fun search(query: String, mediaKind: MediaKind = MediaKind.Anime): List<ProviderSearchHit>
    /**
     * Runs one search per declared media kind in turn and joins the hits into one list; an empty
     * mediaKinds set gives an empty list.
     */
    suspend fun searchAllKinds(query: String): List<ProviderSearchHit> =
        mediaKinds.flatMap { search(query, it) }
    suspend fun home(page: Int = 1, mediaKind: MediaKind = MediaKind.Anime): List<ProviderSearchHit> = emptyList()

    fun homeSections(): List<ProviderHomeSection> = emptyList()

    suspend fun homeSection(section: ProviderHomeSection, page: Int = 1): ProviderHomeSectionPage? = null

    suspend fun libraryPage(route: LibraryRoute, page: Int = 1): ProviderHomeSectionPage? = null

    suspend fun details(ref: ProviderContentRef): ProviderDetails?
    suspend fun pageHeadFacts(ref: ProviderContentRef): ContentMetadata? = null
    suspend fun pageMetadata(ref: ProviderContentRef): ContentMetadata? = null
    suspend fun episodes(ref: ProviderContentRef): List<ProviderEpisodeRef> = emptyList()
    suspend fun playbackSources(episode: ProviderEpisodeRef): List<PlaybackCandidate> = emptyList()

    fun health(): ProviderHealth
    fun resetHealth() {}
}
