/*
 * Turns an embed page into at most one playable link. getUrl fetches the page, picks a source URL,
 * and makes it absolute against the page's URL. It reports the link through the callback with the
 * embed URL as referer. The host classes below differ only in the name and main URL they pass to
 * the shared base class.
 */
package com.elvarex.cloudstream3.extractors

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorApi
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.newExtractorLink
import java.net.URI

/**
 * Reads the player's source off a video host's embed page: the src of its `<video>`/`<source>`
 * element, or else the `file: "…"` of its player setup script. Emits nothing when the page holds
 * neither (a removed video).
 */
open class EmbedPageExtractor(override val name: String, override val mainUrl: String) : ExtractorApi() {
    /**
     * Captures the quoted value after file:, in single or double quotes. The value stops at the
     * first quote of either kind.
     */
    private val setupFile = Regex("""file\s*:\s*["']([^"']+)["']""")

    override suspend fun getUrl(
        url: String,
        referer: String?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ) {
        val page = app.get(url, referer = referer)
        // The element's src wins over the script. Escaped slashes in a script string are
        // unescaped, so a\/b.m3u8 becomes a/b.m3u8.
        val source = page.document.selectFirst("video[src], video source[src]")?.attr("src")
            ?: setupFile.find(page.text)?.groupValues?.get(1)?.replace("\\/", "/")
            ?: return
        // A relative source such as /v/a.mp4 is resolved onto the host and scheme of page.url. An
        // absolute source is kept as is.
        val link = URI(page.url).resolve(source.trim()).toString()
        // A link containing .m3u8 anywhere, query included, is typed M3U8; every other link is
        // plain VIDEO.
        val type = if (".m3u8" in link) ExtractorLinkType.M3U8 else ExtractorLinkType.VIDEO
        callback(newExtractorLink(name, name, link, type) { this.referer = url })
    }
}

/**
 * Each host class only fixes name and mainUrl; the extraction is the shared getUrl.
 */
class StreamWishExtractor : EmbedPageExtractor("StreamWish", "https://streamwish.com")
class VidHidePro : EmbedPageExtractor("VidHidePro", "https://vidhide.com")
class Uqload : EmbedPageExtractor("Uqload", "https://uqload.com")
class DoodLaExtractor : EmbedPageExtractor("DoodStream", "https://dood.la")
class MixDrop : EmbedPageExtractor("MixDrop", "https://mixdrop.co")
class Voe : EmbedPageExtractor("Voe", "https://voe.sx")
class StreamTape : EmbedPageExtractor("StreamTape", "https://streamtape.com")
class Vidmoly : EmbedPageExtractor("Vidmoly", "https://vidmoly.to")
class FilemoonV2 : EmbedPageExtractor("Filemoon", "https://filemoon.sx")
class LuluStream : EmbedPageExtractor("LuluStream", "https://lulustream.com")
class Odnoklassniki : EmbedPageExtractor("Odnoklassniki", "https://ok.ru")
