package com.elvarex.cloudstream3.wolf.account

import android.content.Context

import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfApiResult
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformApi
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wolf account client.
 *
 * The OTP login flow of the platform backend: start -> verify -> a session token that
 * the account calls authenticate with.
 */
object WolfAccount {

    /**
     * Account-status codes after which the session is dead server-side; seeing one
     * asks the activation state to re-check.
     */
    private val ACCOUNT_REFUSED = setOf(
        "UNAUTHENTICATED", "SESSION_REVOKED",
        "SESSION_EXPIRED", "ACCOUNT_SUSPENDED", "ACCOUNT_EXPIRED",
        "ACCOUNT_DELETED",
    )

    /** The stored session token, or null when signed out. */
    fun token(context: Context): String? = WolfPlatformStore.accountToken(context)

    /**
     * A blank stored token counts as signed out, just like a missing one.
     */
    fun isSignedIn(context: Context): Boolean = !token(context).isNullOrBlank()

    /** The last confirmed profile, decoded from the stored account JSON (no network). */
    fun cachedProfile(context: Context): WolfUserProfile? =
        WolfPlatformStore.accountJson(context)?.let { runCatching { parseProfile(JSONObject(it)) }.getOrNull() }

    // --- OTP session ---

    /** Request a login code for [email]. */
    suspend fun loginStart(context: Context, email: String): WolfAccountOutcome {
        val body = JSONObject()
            .put("email", email.trim())
            .put("installId", WolfPlatformApi.installId(context))
        val answer = when (val r = WolfPlatformApi.jsonPost("/api/v1/account/login/start", body)) {
            is WolfApiResult.NetworkError -> return WolfAccountOutcome.Offline
            is WolfApiResult.Answer -> r
        }
        noteTime(context, answer)
        return if (answer.ok) {
            // The email is saved only after the server accepts the request.
            WolfPlatformStore.saveLastEmail(context, email.trim())
            // Missing expiry and resend hints default to 600 and 60 seconds.
            WolfAccountOutcome.CodeSent(
                otpId = answer.json.optString("otpId"),
                expiresInSeconds = answer.json.optInt("expiresInSeconds", 600),
                resendAfterSeconds = answer.json.optInt("resendAfterSeconds", 60),
            )
        } else {
            fail(answer)
        }
    }

    /**
     * Submit the OTP together with this device's payload. The answer is handed to
     * [WolfActivation] before the signed-in profile is returned.
     */
    suspend fun loginVerify(context: Context, otpId: String, code: String): WolfAccountOutcome {
        val body = JSONObject()
            .put("otpId", otpId)
            .put("code", code)
            .put("installId", WolfPlatformApi.installId(context))
            .put("device", WolfPlatformApi.devicePayload(context))
        val answer = when (val r = WolfPlatformApi.jsonPost("/api/v1/account/login/verify", body)) {
            is WolfApiResult.NetworkError -> return WolfAccountOutcome.Offline
            is WolfApiResult.Answer -> r
        }
        noteTime(context, answer)
        if (!answer.ok) return fail(answer)

        // A successful answer still ends as SERVER_ERROR when activation refuses it, and no
        // profile is returned.
        if (!WolfActivation.acceptSignIn(context, answer.json)) {
            return WolfAccountOutcome.Failed("SERVER_ERROR")
        }

        // Throws if the accepted answer has no user object.
        val user = answer.json.getJSONObject("user")
        return WolfAccountOutcome.SignedIn(parseProfile(user))
    }

    // --- session use ---

    /**
     * Re-read the profile. A session-refusal code (revoked / suspended / expired
     * account) makes the shared activation state re-check.
     */
    suspend fun refresh(context: Context): WolfAccountOutcome {
        // With no stored token this fails locally, without a request.
        val session = token(context) ?: return WolfAccountOutcome.Failed("UNAUTHENTICATED")
        val answer = when (val r = WolfPlatformApi.jsonGet("/api/v1/account/me", session)) {
            is WolfApiResult.NetworkError -> return WolfAccountOutcome.Offline
            is WolfApiResult.Answer -> r
        }
        noteTime(context, answer)
        return if (answer.ok) {
            val user = answer.json.optJSONObject("user")
            WolfPlatformStore
                .saveAccount(context, session, user?.toString(), answer.json.optLong("serverTime"))
            WolfAccountOutcome.Active
        } else {
            noteRefusal(answer.error)
            fail(answer)
        }
    }

    /**
     * Always returns Active. The network result is ignored and the local account is cleared either
     * way.
     */
    suspend fun logout(context: Context): WolfAccountOutcome {
        val session = token(context)
        if (session != null) {
            // Best-effort: the user is leaving even if the server cannot be reached.
            WolfPlatformApi.jsonPost("/api/v1/account/logout", JSONObject(), session)
        }
        WolfPlatformStore.clearAccount(context)
        return WolfAccountOutcome.Active
    }

    // --- device management ---

    suspend fun devices(context: Context): WolfAccountOutcome {
        val session = token(context) ?: return WolfAccountOutcome.Failed("UNAUTHENTICATED")
        val answer = when (val r = WolfPlatformApi.jsonGet("/api/v1/account/devices", session)) {
            is WolfApiResult.NetworkError -> return WolfAccountOutcome.Offline
            is WolfApiResult.Answer -> r
        }
        noteTime(context, answer)
        if (!answer.ok) {
            noteRefusal(answer.error)
            return fail(answer)
        }
        return WolfAccountOutcome.Devices(
            maxDevices = answer.json.optInt("maxDevices"),
            devices = parseDevices(answer.json.optJSONArray("devices")),
        )
    }

    /**
     * Unlink a device. When the answer reports `signedOut`, the local account is cleared
     * and the activation state re-checks.
     */
    suspend fun unlink(context: Context, deviceId: String): WolfAccountOutcome {
        val session = token(context) ?: return WolfAccountOutcome.Failed("UNAUTHENTICATED")
        val path = "/api/v1/account/devices/$deviceId/unlink"
        val answer = when (val r = WolfPlatformApi.jsonPost(path, JSONObject(), session)) {
            is WolfApiResult.NetworkError -> return WolfAccountOutcome.Offline
            is WolfApiResult.Answer -> r
        }
        // Checked before ok, so a signedOut flag clears the local account even on a failed answer.
        // That path skips noteRefusal because the re-check is already requested.
        if (answer.json.optBoolean("signedOut")) {
            WolfPlatformStore.clearAccount(context)
            WolfActivation.requestCheck()
        } else if (!answer.ok) {
            noteRefusal(answer.error)
        }
        return if (answer.ok) WolfAccountOutcome.Active else fail(answer)
    }

    // --- internals ---

    /** Asks the activation state to re-check when [error] is an account refusal. */
    internal fun noteRefusal(error: String?) {
        if (isRefusal(error)) WolfActivation.requestCheck()
    }

    /**
     * A null error is never a refusal, since the set holds no null.
     */
    internal fun isRefusal(error: String?): Boolean = error in ACCOUNT_REFUSED

    private fun parseProfile(user: JSONObject) = WolfUserProfile(
        email = user.optString("email"),
        status = user.optString("status"),
        expiresAt = user.optLong("expiresAt").takeIf { !user.isNull("expiresAt") && it > 0 },
        daysRemaining = if (user.isNull("daysRemaining")) null else user.optInt("daysRemaining"),
        maxDevices = user.optInt("maxDevices"),
    )

    private fun parseDevices(array: JSONArray?): List<WolfLinkedDevice> {
        if (array == null) return emptyList()
        val out = mutableListOf<WolfLinkedDevice>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped rather than failing the whole list.
            val d = array.optJSONObject(i) ?: continue
            out += WolfLinkedDevice(
                id = d.optString("id"),
                platform = d.optString("platform"),
                formFactor = d.optString("formFactor").ifBlank { null },
                name = d.optString("name").ifBlank { null },
                appVersionName = d.optString("appVersionName").ifBlank { null },
                linkedAt = d.optLong("linkedAt"),
                lastSeenAt = d.optLong("lastSeenAt"),
                current = d.optBoolean("current"),
            )
        }
        return out
    }

    /** Records the server time from an answer when it carries one. */
    private fun noteTime(context: Context, answer: WolfApiResult.Answer) {
        // optLong yields 0 when the field is absent, so answers without a time store nothing.
        val serverTime = answer.json.optLong("serverTime")
        if (serverTime > 0) WolfPlatformStore.noteServerTime(context, serverTime)
    }

    /**
     * A missing error code becomes "FAILED". A retryAfterSeconds of 0 or absent becomes null,
     * meaning no wait hint.
     */
    private fun fail(answer: WolfApiResult.Answer): WolfAccountOutcome.Failed =
        WolfAccountOutcome.Failed(
            error = answer.error ?: "FAILED",
            retryAfterSeconds = answer.json.optLong("retryAfterSeconds")
                .takeIf { it > 0 },
        )
}
