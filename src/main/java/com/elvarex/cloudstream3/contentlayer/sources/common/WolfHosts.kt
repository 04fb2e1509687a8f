/*
 * Turns an embed URL into playable links by trying the generic extractor lookup first and, only if
 * that yields nothing, an extractor chosen from the host label. A wrapper around the callback
 * records whether any link was emitted, and that flag is what resolve returns. Failures of either
 * extractor are ignored, but cancellation is not.
 */
package com.elvarex.cloudstream3.contentlayer.sources.common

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
import com.elvarex.cloudstream3.utils.ExtractorApi
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.loadExtractor

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object WolfHosts {
    /**
     * Matches substrings of the lowercased label, and the first matching branch wins. So any label
     * containing "wish" maps to StreamWishExtractor, and a null or blank label returns null.
     */
    fun extractorFor(label: String?): ExtractorApi? {
        val input = (label ?: "").lowercase()
        if (input.isBlank()) return null

        return when {
            input.contains("streamwish") || input.contains("wish") -> StreamWishExtractor()
            input.contains("filelions") || input.contains("lions") || input.contains("vidhide") || input.contains("earnvids") -> VidHidePro()
            input.contains("vidspeed") || input.contains("vidoba") -> VidHidePro()
            input.contains("uqload") -> Uqload()
            input.contains("dood") -> DoodLaExtractor()
            input.contains("mixdrop") || input.contains("m1xdrop") || input.contains("mxdrop") -> MixDrop()
            input.contains("voe") -> Voe()
            input.contains("streamtape") -> StreamTape()
            input.contains("vidmoly") -> Vidmoly()
            input.contains("filemoon") -> FilemoonV2()
            input.contains("lulu") -> LuluStream()
            // A bare "ok" must equal the whole label, while longer labels need "ok.ru" or "okru".
            input == "ok" || input.contains("ok.ru") || input.contains("okru") -> Odnoklassniki()
            else -> null
        }
    }

    suspend fun resolve(
        url: String?,
        referer: String?,
        label: String?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val target = absolute(url) ?: return false
        val found = AtomicBoolean(false)
        // Links from both extractors pass through this wrapper, so found shows whether anything
        // was delivered.
        val emit: (ExtractorLink) -> Unit = {
            found.set(true)
            callback(it)
        }

        attempt { loadExtractor(target, referer, subtitleCallback, emit) }
        // The label-based extractor runs only when the generic lookup emitted no link.
        if (!found.get()) {
            extractorFor(label)?.let { extractor ->
                attempt { extractor.getUrl(target, referer, subtitleCallback, callback = emit) }
            }
        }
        return found.get()
    }

    private suspend fun attempt(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // A failing host is ignored so resolving can go on.
        }
    }

    fun absolute(url: String?): String? {
        val value = url.orEmpty().trim()
        return when {
            value.startsWith("//") -> "https:$value"
            value.startsWith("http://") || value.startsWith("https://") -> value
            else -> null
        }
    }
}
