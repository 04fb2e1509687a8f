package com.elvarex.cloudstream3.extractors

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorApi
import com.elvarex.cloudstream3.utils.ExtractorLink

/*
 * PLACEHOLDER, to be deleted: the eleven extractors WolfHosts names are written by another
 * helper (issue 4, extractors) in their own files. These empty ones only let the providers
 * compile until those land; they find no link.
 */
abstract class PendingExtractor(override val name: String, override val mainUrl: String) : ExtractorApi() {
    override suspend fun getUrl(
        url: String,
        referer: String?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ) = Unit
}

class StreamWishExtractor : PendingExtractor("StreamWish", "https://streamwish.to")
class VidHidePro : PendingExtractor("VidHidePro", "https://vidhidepro.com")
class Uqload : PendingExtractor("Uqload", "https://uqload.com")
class DoodLaExtractor : PendingExtractor("DoodStream", "https://dood.la")
class MixDrop : PendingExtractor("MixDrop", "https://mixdrop.co")
class Voe : PendingExtractor("Voe", "https://voe.sx")
class StreamTape : PendingExtractor("StreamTape", "https://streamtape.com")
class Vidmoly : PendingExtractor("Vidmoly", "https://vidmoly.to")
class FilemoonV2 : PendingExtractor("Filemoon", "https://filemoon.sx")
class LuluStream : PendingExtractor("LuluStream", "https://luluvdo.com")
class Odnoklassniki : PendingExtractor("Odnoklassniki", "https://ok.ru")
