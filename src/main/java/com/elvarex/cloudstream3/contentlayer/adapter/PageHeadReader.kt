package com.elvarex.cloudstream3.contentlayer.adapter

/** Reads the head of a page, limited to [size], through the provider's companion. */
internal class PageHeadReader {
    /**
     * Yields null when the companion reads no head, so callers must handle that case.
     */
    suspend operator fun invoke(url: String, size: Int, timeoutMs: Long): String? =
        MainApiContentProvider.readPageHead(url, size, timeoutMs)
}
