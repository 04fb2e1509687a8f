package com.elvarex.cloudstream3

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The app's HTTP client. */
class Requests(val baseClient: OkHttpClient)

val app = Requests(
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
)
