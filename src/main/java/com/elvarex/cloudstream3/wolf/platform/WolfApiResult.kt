package com.elvarex.cloudstream3.wolf.platform

import org.json.JSONObject

/**
 * Result of a call to the backend: either a decoded JSON [Answer] with its HTTP
 * code, or a [NetworkError] when no usable answer came back.
 */
internal sealed interface WolfApiResult {
    data class Answer(val httpCode: Int, val json: JSONObject) : WolfApiResult {
        /**
         * False when "ok" is missing or not a boolean.
         */
        val ok: Boolean get() = json.optBoolean("ok", false)
        /**
         * optString yields "" for a missing key, so an absent or empty error reads as null.
         */
        val error: String? get() = json.optString("error").takeIf { it.isNotEmpty() }
    }

    data class NetworkError(val cause: Throwable) : WolfApiResult
}
