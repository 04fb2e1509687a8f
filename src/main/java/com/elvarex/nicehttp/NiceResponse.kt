package com.elvarex.nicehttp

import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/** One HTTP answer of the app's client; the body is read on first use of [text]. */
class NiceResponse(val okhttpResponse: Response) {
    val code: Int get() = okhttpResponse.code
    val isSuccessful: Boolean get() = okhttpResponse.isSuccessful
    val headers: Headers get() = okhttpResponse.headers

    /** The final URL, after any redirects. */
    val url: String get() = okhttpResponse.request.url.toString()

    /** The cookies this answer sets, by name. */
    val cookies: Map<String, String> by lazy {
        Cookie.parseAll(okhttpResponse.request.url, headers).associate { it.name to it.value }
    }

    val text: String by lazy { okhttpResponse.body.string() }

    val document: Document by lazy { Jsoup.parse(text, url) }
}
