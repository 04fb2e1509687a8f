package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.extractors.DoodLaExtractor
import com.elvarex.cloudstream3.extractors.FilemoonV2
import com.elvarex.cloudstream3.extractors.LuluStream
import com.elvarex.cloudstream3.extractors.MixDrop
import com.elvarex.cloudstream3.extractors.Odnoklassniki
import com.elvarex.cloudstream3.extractors.StreamTape
import com.elvarex.cloudstream3.extractors.StreamWishExtractor
import com.elvarex.cloudstream3.extractors.Uqload
import com.elvarex.cloudstream3.extractors.VidHidePro
import com.elvarex.cloudstream3.extractors.Vidmoly
import com.elvarex.cloudstream3.extractors.Voe
import java.net.URI

/** Reads the playable links off one video host's embed pages. */
abstract class ExtractorApi {
    abstract val name: String

    /** The host's address; [loadExtractor] picks this extractor for URLs on its host. */
    abstract val mainUrl: String
    open val requiresReferer: Boolean = false

    abstract suspend fun getUrl(
        url: String,
        referer: String?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    )
}

/** The registered extractors, one per host they answer for. */
val extractorApis: MutableList<ExtractorApi> = mutableListOf(
    StreamWishExtractor(), VidHidePro(), Uqload(), DoodLaExtractor(), MixDrop(), Voe(),
    StreamTape(), Vidmoly(), FilemoonV2(), LuluStream(), Odnoklassniki(),
)

private fun hostOf(url: String): String? =
    runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.removePrefix("www.")

/**
 * Runs the registered extractor whose [ExtractorApi.mainUrl] host is [url]'s host (or a parent
 * domain of it); true when it emitted at least one link.
 */
suspend fun loadExtractor(
    url: String,
    referer: String?,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit,
): Boolean {
    val host = hostOf(url) ?: return false
    val extractor = extractorApis.firstOrNull { api ->
        hostOf(api.mainUrl)?.let { host == it || host.endsWith(".$it") } == true
    } ?: return false
    var found = false
    extractor.getUrl(url, referer, subtitleCallback) {
        found = true
        callback(it)
    }
    return found
}
