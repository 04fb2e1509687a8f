package com.elvarex.cloudstream3.contentlayer.registry

import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.ProviderCapability

/**
 * Derives a provider's compatibility — and the reason behind it — from the
 * content types it declares and the capabilities it implements. Nothing here is
 * hand-written per provider except the protection list, and every rule there
 * names the defence it encodes.
 */
object ProviderCompatibility {

    /**
     * Sites known to defeat a plain HTTP extractor, with the reason. Matched
     * against the provider name and main URL with separators removed.
     */
    private val protectedSites: Map<String, String> = mapOf(
        "qisat" to "Turnstile challenge",
        "eshek" to "Turnstile challenge",
        "3isk" to "Turnstile challenge",
        "brstej" to "anti-bot protected streams",
        "krmzy" to "Turnstile challenge",
        "mycima" to "Cloudflare challenge",
        "wecima" to "Cloudflare challenge",
        "faselhd" to "Cloudflare challenge",
        "movizland" to "Cloudflare challenge",
        "fajershow" to "Cloudflare challenge",
        "cimalight" to "Cloudflare challenge",
        "nsaem" to "ad-gated streams",
        "halqat" to "ad-gated streams"
    )

    /** Content types that are not watched on demand from a catalog. */
    private val nonCatalogTypes: Set<TvType> = setOf(
        TvType.Live,
        TvType.Torrent,
        TvType.AudioBook,
        TvType.Audio,
        TvType.Podcast,
        TvType.CustomMedia,
        TvType.Music,
        TvType.NSFW
    )

    /**
     * The protection list is checked before types and capabilities, so a listed site is
     * UNSUPPORTED even when it implements every capability.
     */
    fun classify(
        name: String,
        mainUrl: String,
        supportedTypes: Set<TvType>,
        capabilities: Set<ProviderCapability>,
    ): CompatibilityVerdict {
        // Removing separators lets "We Cima" or "we-cima" still contain "wecima"; the name and URL
        // are joined so a match in either one counts.
        val host = "$name $mainUrl".lowercase().replace(HOST_SEPARATORS, "")
        // mapOf keeps declaration order, so when several keys match, the earliest listed one gives
        // the reason.
        protectedSites.entries.firstOrNull { (site, _) -> host.contains(site) }
            ?.let { (site, reason) ->
                return CompatibilityVerdict(CompatibilityLevel.UNSUPPORTED, "$site: $reason")
            }

        // all{} is true on an empty set, so without this guard a provider declaring no types would
        // be rejected here.
        if (
            supportedTypes.isNotEmpty() &&
            supportedTypes.all { it in nonCatalogTypes }
        ) {
            return CompatibilityVerdict(
                CompatibilityLevel.UNSUPPORTED,
                "no on-demand catalog (${supportedTypes.joinToString { it.name }})"
            )
        }

        val hasCatalog = ProviderCapability.SEARCH in capabilities ||
            ProviderCapability.HOME in capabilities
        val canWatch = ProviderCapability.DETAILS in capabilities &&
            ProviderCapability.EPISODES in capabilities
        val canResolve = ProviderCapability.PLAYBACK in capabilities

        // Branch order matters: each case assumes the ones above it failed, so the full-capability
        // case must come first.
        return when {
            hasCatalog && canWatch && canResolve -> CompatibilityVerdict(
                CompatibilityLevel.SUPPORTED,
                "search, titles and playback"
            )

            hasCatalog && canWatch -> CompatibilityVerdict(
                CompatibilityLevel.CATALOG_ONLY,
                "no public playback path"
            )

            // A catalog with title details but neither an episode list nor
            // playback still counts as catalog-only.
            hasCatalog && ProviderCapability.DETAILS in capabilities && !canResolve -> CompatibilityVerdict(
                CompatibilityLevel.CATALOG_ONLY,
                "catalog facts only: no public episode list or playback"
            )

            // Playback alone is not enough here; details and episodes are also required, so a
            // provider with only PLAYBACK falls to the last branch.
            canWatch && canResolve -> CompatibilityVerdict(
                CompatibilityLevel.PLAYBACK_ONLY,
                "no search or catalog"
            )

            else -> CompatibilityVerdict(
                CompatibilityLevel.UNSUPPORTED,
                "capabilities=${capabilities.joinToString()}"
            )
        }
    }

    /**
     * Matches runs of whitespace, underscores, dots or hyphens.
     */
    private val HOST_SEPARATORS = Regex("[\\s_.-]+")
}
