/*
 * Sends GET and POST requests to the WolfTV platform's base URL and turns each reply into a
 * WolfApiResult. The suspend helpers build a Request on the IO dispatcher and hand it to execute.
 * execute runs it on the API client and keeps the body only when it parses as a JSON object with
 * an "ok" key; a thrown error, a non-JSON body or a missing key becomes NetworkError. Both clients
 * share one interceptor that rejects non-https URLs. Device helpers sort the device into tv,
 * tablet or phone for the device payload.
 */
package com.elvarex.cloudstream3.wolf.platform

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import com.elvarex.cloudstream3.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Low-level WolfTV platform HTTP client. Callers get a [WolfApiResult]: either the
 * platform's JSON answer or a network error.
 */
internal object WolfPlatformApi {

    val JSON = "application/json".toMediaType()

    /** Only https URLs are allowed. */
    fun isAllowedUrl(url: HttpUrl): Boolean {
        return url.isHttps
    }

    /**
     * As a network interceptor it runs for each request that reaches the network, each followed
     * redirect included; the thrown IOException aborts the call, and execute turns it into a
     * NetworkError.
     */
    private val urlPolicy = Interceptor { chain ->
        val url = chain.request().url
        if (!isAllowedUrl(url)) throw IOException("Blocked insecure URL: ${url.scheme}://${url.host}")
        chain.proceed(chain.request())
    }

    /**
     * With redirects off, a 3xx reply is parsed as it stands and, lacking an "ok" key, ends as a
     * NetworkError; the 40-second call timeout caps the whole exchange, reading included.
     */
    private val apiClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addNetworkInterceptor(urlPolicy)
            .build()
    }

    val downloadClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            // Every redirect hop is still forced through the same https-only policy.
            .followRedirects(true)
            .followSslRedirects(false)
            .addNetworkInterceptor(urlPolicy)
            .build()
    }

    /**
     * Trailing slashes are trimmed from the base so a path starting with "/" joins with a single
     * slash; a malformed result makes toHttpUrl throw, which the callers' runCatching turns into a
     * NetworkError.
     */
    internal fun url(path: String): HttpUrl = (BuildConfig.WOLF_PLATFORM_URL.trimEnd('/') + path).toHttpUrl()

    fun isTv(context: Context): Boolean {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Either the UI mode or the leanback feature marks a TV; if the UiModeManager is missing,
        // only the feature check decides.
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun platform(context: Context): String = if (isTv(context)) "android-tv" else "android-mobile"

    /**
     * TV takes precedence over size; otherwise a smallest width of 600dp gives "tablet" and 599dp
     * gives "phone".
     */
    fun formFactor(context: Context): String =
        if (isTv(context)) "tv"
        else if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet"
        else "phone"

    private fun deviceInfo(context: Context) = JSONObject().apply {
        put("platform", platform(context))
        put("channel", "android-mobile")
        put("formFactor", formFactor(context))
        // Null build strings become empty and each value is cut to a fixed length, so a
        // 70-character model keeps only its first 64.
        put("manufacturer", (Build.MANUFACTURER ?: "").take(64))
        put("model", (Build.MODEL ?: "").take(64))
        put("androidVersion", (Build.VERSION.RELEASE ?: "").take(16))
        put("sdkInt", Build.VERSION.SDK_INT)
        put("appVersionName", "1.5.3".take(32))
        put("appVersionCode", 1000010)
    }

    fun devicePayload(context: Context): JSONObject = deviceInfo(context)

    fun installId(context: Context): String? = WolfDeviceIdentity.installId(context)

    internal fun execute(request: Request): WolfApiResult {
        return try {
            apiClient.newCall(request).execute().use { response ->
                val json = response.body.string()
                // A body that is not a JSON object, such as an HTML error page, yields null here
                // rather than throwing.
                val parsed = runCatching { JSONObject(json) }.getOrNull()
                // Only a JSON body carrying the platform's "ok" envelope counts as an answer.
                if (parsed != null && parsed.has("ok")) WolfApiResult.Answer(response.code, parsed)
                else WolfApiResult.NetworkError(IOException("Unexpected response ${response.code}"))
            }
        } catch (error: Throwable) {
            // Covers connect and read timeouts, the interceptor's block and body-reading failures,
            // keeping the original error for the caller.
            WolfApiResult.NetworkError(error)
        }
    }

    /** Asks the platform for the latest release for this device's platform. */
    suspend fun latestRelease(context: Context): WolfApiResult = withContext(Dispatchers.IO) {
        val path = "/api/v1/releases/latest?platform=" + platform(context) + "&versionCode=1000010"
        runCatching {
            execute(Request.Builder().url(url(path)).get().build())
        }.getOrElse { WolfApiResult.NetworkError(it) }
    }

    /** A GET with an optional bearer token. */
    suspend fun jsonGet(path: String, token: String? = null): WolfApiResult = withContext(Dispatchers.IO) {
        runCatching {
            execute(Request.Builder().url(url(path)).get().apply {
                // A null token sends no Authorization header at all.
                if (token != null) header("Authorization", "Bearer $token")
            }.build())
        }.getOrElse { WolfApiResult.NetworkError(it) }
    }

    /** A JSON POST with an optional bearer token. */
    suspend fun jsonPost(
        path: String,
        body: JSONObject,
        token: String? = null,
    ): WolfApiResult = withContext(Dispatchers.IO) {
        runCatching {
            execute(Request.Builder()
                .url(url(path))
                .post(body.toString().toByteArray(Charsets.UTF_8).toRequestBody(JSON))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build())
        }.getOrElse { WolfApiResult.NetworkError(it) }
    }
}
