package com.elvarex.cloudstream3.ui.animetv

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.Serializable

/**
 * Holds, while Home's cache (AnimeTvContentCache.2.kt) is out of the build, the one declaration of it
 * that WolfTitleRefs stores: DiskProviderRef, as AnimeTvContentCache.2.kt declares it. This file leaves
 * the build (tools/sources-out.txt) when AnimeTvContentCache.2.kt comes in.
 */
object AnimeTvContentCache {
    @Serializable
    data class DiskProviderRef(
        @JsonProperty("providerId") val providerId: String,
        @JsonProperty("providerName") val providerName: String,
        @JsonProperty("url") val url: String,
        @JsonProperty("nativeId") val nativeId: String? = null,
        @JsonProperty("season") val season: Int? = null,
    )
}
