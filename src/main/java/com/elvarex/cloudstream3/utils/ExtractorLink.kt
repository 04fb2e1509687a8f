package com.elvarex.cloudstream3.utils

/** How a link's media is delivered. */
enum class ExtractorLinkType {
    VIDEO,
    M3U8,
}

/** A link's vertical resolution; [Unknown] when the source does not say. */
enum class Qualities(val value: Int) {
    Unknown(0);

    companion object {
        /** "720p" for 720, blank for an unknown quality. */
        fun getStringByInt(quality: Int?): String =
            if (quality == null || quality == Unknown.value) "" else "${quality}p"
    }
}

/** One playable link a provider or extractor found. */
class ExtractorLink(
    val source: String,
    val name: String,
    val url: String,
    val type: ExtractorLinkType,
) {
    var referer: String = ""
    var quality: Int = Qualities.Unknown.value
    var headers: Map<String, String> = emptyMap()
}

fun newExtractorLink(
    source: String,
    name: String,
    url: String,
    type: ExtractorLinkType,
    initializer: ExtractorLink.() -> Unit = {},
): ExtractorLink = ExtractorLink(source, name, url, type).apply(initializer)
