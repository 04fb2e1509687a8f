package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

/**
 * Details page model for one [UnifiedContent]: its display data, the providers
 * that carry it, its [episodes] and the [diagnostics] of the load.
 */
data class UnifiedDetails(
    val content: UnifiedContent,

    val titles: NormalizedTitles,

    val posterUrl: String?,

    val backgroundPosterUrl: String?,

    val year: Int?,

    val plot: String?,

    val tags: List<String>,

    val mediaTypeLabel: String?,

    val externalIds: ContentExternalIds,

    val providers: List<ProviderContentRef>,

    val episodes: List<UnifiedEpisode>,

    val diagnostics: UnifiedDetailsDiagnostics,

    val loadKind: LoadKind? = null,

    val metadata: ContentMetadata = ContentMetadata.EMPTY,

    val form: ContentForm? = null,
)
