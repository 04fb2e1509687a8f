package com.elvarex.cloudstream3.utils

import java.net.URLDecoder

object StringUtils {
    /** Percent-decodes [text] as UTF-8. */
    fun decodeUrl(text: String): String = URLDecoder.decode(text, "UTF-8")
}
