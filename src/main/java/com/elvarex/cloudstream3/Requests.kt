/*
 * Wraps OkHttp in suspending GET and POST calls. Both build a Request and hand it to call. call
 * adds the headers, a Referer and a single Cookie header, derives a client from baseClient with
 * the redirect and timeout choices, and waits on the enqueued call without blocking a thread. The
 * response comes back wrapped in a NiceResponse. The shared instance app uses a 15-second connect
 * timeout and a 30-second read timeout.
 */
package com.elvarex.cloudstream3

import com.elvarex.nicehttp.NiceResponse
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import kotlin.coroutines.resumeWithException

/** The app's HTTP client. */
class Requests(val baseClient: OkHttpClient) {

    /** GET [url]; [timeout] is in seconds (0 keeps the client's own timeouts). */
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        referer: String? = null,
        cookies: Map<String, String> = emptyMap(),
        allowRedirects: Boolean = true,
        timeout: Long = 0L,
    ): NiceResponse = call(Request.Builder().url(url).get(), headers, referer, cookies, allowRedirects, timeout)

    /** POST [requestBody], or else [data] as a form, to [url]; [timeout] is in seconds. */
    suspend fun post(
        url: String,
        headers: Map<String, String> = emptyMap(),
        referer: String? = null,
        cookies: Map<String, String> = emptyMap(),
        data: Map<String, String> = emptyMap(),
        requestBody: RequestBody? = null,
        allowRedirects: Boolean = true,
        timeout: Long = 0L,
    ): NiceResponse {
        // When requestBody is given, data is ignored; when neither is given, an empty form is
        // posted.
        val body = requestBody ?: FormBody.Builder().apply { data.forEach { (k, v) -> add(k, v) } }.build()
        return call(Request.Builder().url(url).post(body), headers, referer, cookies, allowRedirects, timeout)
    }

    private suspend fun call(
        builder: Request.Builder,
        headers: Map<String, String>,
        referer: String?,
        cookies: Map<String, String>,
        allowRedirects: Boolean,
        timeout: Long,
    ): NiceResponse {
        // header() replaces any earlier value, so the referer argument overrides a Referer entry
        // in headers, and cookies override a Cookie entry.
        headers.forEach { (k, v) -> builder.header(k, v) }
        referer?.let { builder.header("Referer", it) }
        // For example, the cookies a=1 and b=2 become the single header "a=1; b=2".
        if (cookies.isNotEmpty()) builder.header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
        // Each call builds its own copy, so these settings never change baseClient; callTimeout
        // bounds the whole call and is set only when timeout is positive.
        val client = baseClient.newBuilder()
            .followRedirects(allowRedirects)
            .followSslRedirects(allowRedirects)
            .apply { if (timeout > 0) callTimeout(timeout, TimeUnit.SECONDS) }
            .build()
        return NiceResponse(client.newCall(builder.build()).await())
    }

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before the response arrives, the handler closes
                // the response so that its body is not left open.
                cont.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
        // Cancelling the waiting coroutine also cancels the HTTP request itself.
        cont.invokeOnCancellation { cancel() }
    }
}

/**
 * All providers share this client through app.
 */
val app = Requests(
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
)
