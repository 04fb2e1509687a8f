package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Pure stream helpers. No Android dependencies.
 */
object LiveStreams {
    // http(s)://<ipv4>(:port)?/ or http(s)://[ipv6](:port)?/ .
    private val bareHost = Regex("""^https?://(\d{1,3}(\.\d{1,3}){3}|\[[0-9a-fA-F:]+\])(:\d+)?(/|$)""", RegexOption.IGNORE_CASE)

    /**
     * Input is trimmed first; the ^ anchor matches only at the start, so named hosts return false.
     */
    fun isBareIp(url: String): Boolean = bareHost.containsMatchIn(url.trim())
}
