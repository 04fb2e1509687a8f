/*
 * Converts between bytes and URL-safe base64 without padding or line breaks, the form used for
 * install ids and token segments.
 */
package com.elvarex.cloudstream3.wolf.platform

import android.util.Base64

/**
 * URL-safe, no-padding, no-wrap base64 encoding and decoding.
 */
internal object WolfCodec {
    fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun b64urlDecode(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
