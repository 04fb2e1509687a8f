package com.elvarex.cloudstream3.contentlayer.adapter

import com.elvarex.cloudstream3.app

/** Fetches the raw page text of [url] through `app.get` with the given timeout. */
internal class PageTextFetcher {
    /**
     * Returns the whole response body as text; the timeout covers this single request.
     */
    suspend operator fun invoke(url: String, timeoutMs: Long): String =
        app.get(url, timeout = timeoutMs).text
}
