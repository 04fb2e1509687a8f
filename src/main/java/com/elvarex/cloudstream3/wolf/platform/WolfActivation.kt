package com.elvarex.cloudstream3.wolf.platform

import android.content.Context
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Android access logic over the verified, persisted entitlement.
 */
object WolfActivation {

    /** Public key that verifies the server-signed entitlement tokens offline. */
    private val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEw+c2mef+s4HSJ4kowKC3DnGjjdJZ+kpkG+w8D338qcQa4xtB1ndVJpEIY0kv0hPljL+Rowq6KahWD2UbjYnHCQ=="

    // Last verified entitlement, keyed by its token, so an unchanged token is not verified again.
    // Every write path below updates or clears it.
    @Volatile private var verified: Pair<String, WolfEntitlement>? = null

    /**
     * Asks for an entitlement re-check. It does not run validate() directly: requests go through
     * [checkRequests] so that a single consumer can handle them one after another.
     */
    fun requestCheck() {
        // On a conflated channel, trySend does not suspend. A request sent before the consumer
        // takes the previous one merges with it.
        checkRequests.trySend(Unit)
    }

    /** Pending re-check requests; conflated, so requests that pile up collapse into one. */
    val checkRequests = Channel<Unit>(Channel.CONFLATED)

    private fun currentEntitlement(context: Context): WolfEntitlement? {
        val token = WolfPlatformStore.entitlementToken(context) ?: return null
        // This is a cache hit only when the stored token is the exact string last verified. Any
        // other token goes through signature verification again.
        verified?.let { (cachedToken, cached) -> if (cachedToken == token) return cached }
        // A token that fails verification leaves the cache as it was. The cached token cannot
        // match this one, so it is rejected again on every call.
        val parsed = WolfEntitlement.verify(token, publicKey) ?: return null
        verified = token to parsed
        return parsed
    }

    /** The access decision from the stored entitlement alone — pure, instant, no I/O. */
    fun access(context: Context): WolfAccess {
        // The session is checked first. Without one, even a valid stored entitlement gives Locked
        // with the recorded sign-out reason.
        if (WolfPlatformStore.accountToken(context).isNullOrBlank()) {
            return WolfAccess.Locked(signedOutReason(context))
        }
        val entitlement = currentEntitlement(context) ?: return WolfAccess.NeedsOnlineCheck
        // The entitlement must have been issued for this install.
        if (entitlement.installId != WolfDeviceIdentity.installId(context)) return WolfAccess.NeedsOnlineCheck
        if (entitlement.status != WolfStatus.ACTIVE) return WolfAccess.Locked(lockReason(entitlement.status))

        // Without a trusted time, or past expiry or grace, the server has to be asked again.
        val trusted = WolfPlatformStore.trustedNow(context) ?: return WolfAccess.NeedsOnlineCheck
        val expiresAt = entitlement.expiresAt
        // Expiry is exclusive and grace is inclusive, both checked against trusted time. Example:
        // refreshAfter=100, graceUntil=200. Trusted 50 gives Fresh, 150 and 200 give Stale, and
        // 201 gives NeedsOnlineCheck.
        if (expiresAt != null && trusted >= expiresAt) return WolfAccess.NeedsOnlineCheck
        if (trusted > entitlement.graceUntil) return WolfAccess.NeedsOnlineCheck
        return if (trusted >= entitlement.refreshAfter) WolfAccess.Stale else WolfAccess.Fresh
    }

    /** Whether playback is allowed (fresh or stale holds it during grace). */
    fun isAllowed(context: Context): Boolean = when (access(context)) {
        is WolfAccess.Fresh, is WolfAccess.Stale -> true
        else -> false
    }

    /** The server's own `expiresAt` (epoch-ms) for an active entitlement — `null` when it grants no time-limited access. */
    fun expiresAt(context: Context): Long? =
        currentEntitlement(context)?.takeIf { it.status == WolfStatus.ACTIVE }?.expiresAt

    /**
     * Validates the stored account session with the server and interprets the answer.
     */
    suspend fun validate(context: Context): WolfOutcome {
        val token = WolfPlatformStore.accountToken(context)
        if (token.isNullOrBlank()) return WolfOutcome.Locked(signedOutReason(context))

        val body = JSONObject()
            .put("installId", WolfPlatformApi.installId(context))
            .put("device", WolfPlatformApi.devicePayload(context))
        return interpret(context, WolfPlatformApi.jsonPost("/api/v1/account/validate", body, token), token)
    }

    /** Stores a freshly issued entitlement, but only when its signature verifies and belongs to this install. */
    fun acceptSignIn(context: Context, json: JSONObject): Boolean {
        // optString returns "" for a missing key. A blank session token is rejected, while the
        // entitlement is rejected only when empty.
        val session = json.optString("token").ifBlank { null } ?: return false
        val user = json.optJSONObject("user") ?: return false
        val compact = json.optString("entitlement").ifEmpty { null } ?: return false
        // Only an ACTIVE entitlement bound to this install is accepted. On rejection nothing is
        // stored, and the earlier account stays as it was.
        val entitlement = WolfEntitlement.verify(compact, publicKey)?.takeIf {
            it.installId == WolfDeviceIdentity.installId(context) && it.status == WolfStatus.ACTIVE
        } ?: return false

        WolfPlatformStore.saveAccount(context, session, user.toString(), json.optLong("serverTime"))
        WolfPlatformStore.saveEntitlement(context, compact, entitlement.issuedAt)
        verified = compact to entitlement
        saveUpdateDecision(context, json.optJSONObject("update"))
        return true
    }

    /** The reason to show when there is no valid local session: the recorded sign-out reason, or plain "signed out". */
    private fun signedOutReason(context: Context): WolfLockReason =
        WolfPlatformStore.signedOutReason(context)
            ?.let { runCatching { WolfLockReason.valueOf(it) }.getOrNull() }
            ?: WolfLockReason.SIGNED_OUT

    private fun lockReason(status: WolfStatus): WolfLockReason = when (status) {
        WolfStatus.REVOKED -> WolfLockReason.REVOKED
        WolfStatus.SUSPENDED -> WolfLockReason.SUSPENDED
        WolfStatus.EXPIRED -> WolfLockReason.EXPIRED
        // The shown callers pass only non-ACTIVE statuses. UNBOUND is treated as an ended session.
        WolfStatus.ACTIVE, WolfStatus.UNBOUND -> WolfLockReason.SESSION_ENDED
    }

    /** True when a failure comes from certificate validity dates, meaning the device's clock is wrong, not the network. */
    private fun isWrongClock(error: Throwable): Boolean {
        var sawSsl = false
        // At most 10 links of the cause chain are walked, so a cyclic cause chain cannot loop
        // forever.
        for (link in generateSequence(error) { it.cause }.take(10)) {
            when (link) {
                is CertificateNotYetValidException, is CertificateExpiredException -> return true
                is SSLHandshakeException -> sawSsl = true
            }
        }
        // A handshake failure while the device clock is before this fixed time counts as a clock problem too.
        return sawSsl && System.currentTimeMillis() < 1792700571008L
    }

    private fun interpret(context: Context, result: WolfApiResult, sessionToken: String): WolfOutcome =
        when (result) {
            is WolfApiResult.NetworkError -> {
                if (isWrongClock(result.cause)) WolfOutcome.ClockWrong else WolfOutcome.Offline
            }
            is WolfApiResult.Answer -> {
                val json = result.json
                val serverTime = json.optLong("serverTime")
                // Only positive values are noted, because optLong gives 0 for a missing or
                // non-numeric field.
                if (serverTime > 0) WolfPlatformStore.noteServerTime(context, serverTime)

                // These error codes mean the server no longer accepts this session. The account is
                // cleared unless an ACTIVE entitlement arrives with the answer.
                val dead = result.error in setOf(
                    "UNAUTHENTICATED", "SESSION_REVOKED", "SESSION_EXPIRED", "ACCOUNT_DELETED",
                )
                val compact = json.optString("entitlement").ifEmpty { null }
                val entitlement = compact?.let { WolfEntitlement.verify(it, publicKey) }
                    ?.takeIf { it.installId == WolfDeviceIdentity.installId(context) }

                when {
                    // A verified entitlement for this install wins over the error code. An ACTIVE
                    // one is stored even when the session error is set. A non-active one is stored
                    // only while the session is still accepted. Otherwise the account is cleared,
                    // using the reason for that status.
                    compact != null && entitlement != null -> {
                        if (entitlement.status == WolfStatus.ACTIVE) {
                            WolfPlatformStore.saveEntitlement(context, compact, entitlement.issuedAt)
                            verified = compact to entitlement
                            json.optJSONObject("user")?.let {
                                WolfPlatformStore.saveAccount(context, sessionToken, it.toString(), null)
                            }
                            saveUpdateDecision(context, json.optJSONObject("update"))
                            WolfOutcome.Active
                        } else if (!dead) {
                            WolfPlatformStore.saveEntitlement(context, compact, entitlement.issuedAt)
                            verified = compact to entitlement
                            WolfOutcome.Locked(lockReason(entitlement.status))
                        } else {
                            WolfPlatformStore.clearAccount(context, lockReason(entitlement.status).name); verified = null
                            WolfOutcome.Locked(lockReason(entitlement.status))
                        }
                    }
                    dead -> {
                        val reason = if (result.error == "SESSION_EXPIRED")
                            WolfLockReason.SESSION_ENDED else WolfLockReason.REVOKED
                        WolfPlatformStore.clearAccount(context, reason.name); verified = null
                        WolfOutcome.Locked(reason)
                    }
                    // The default wait is 60 seconds, and it is raised to at least 1, so a zero or
                    // negative value still waits one second.
                    result.error == "RATE_LIMITED" -> WolfOutcome.RateLimited(
                        json.optLong("retryAfterSeconds", 60L).coerceAtLeast(1L),
                    )
                    // A server error is reported like no connection, not as a failure.
                    result.error == "SERVER_ERROR" -> WolfOutcome.Offline
                    else -> WolfOutcome.Failed(result.error)
                }
            }
        }

    /** Keeps the update decision only when it advertises an Android update newer than this installed build. */
    private fun saveUpdateDecision(context: Context, update: JSONObject?) {
        val type = update?.optString("type")
        val release = update?.optJSONObject("release")
        // A missing platform counts as android-mobile. A missing versionCode reads as 0 and is
        // rejected.
        val applicable = release != null &&
            release.optString("platform", "android-mobile") == "android-mobile" &&
            (type == "OPTIONAL" || type == "REQUIRED") &&
            release.optInt("versionCode") > 1000010
        // When not applicable, null is saved, which replaces any earlier decision.
        WolfPlatformStore.saveUpdateJson(
            context,
            if (applicable) JSONObject().put("type", type!!).put("release", release).toString() else null,
        )
    }

    /**
     * Result of an update check. [reachable] separates "nothing new" from "no answer";
     * [latestVersionName] is null when the server could not be reached.
     */
    data class UpdateCheck(
        val reachable: Boolean,
        val update: WolfRelease?,
        val latestVersionName: String?,
    )

    suspend fun checkForUpdate(context: Context): UpdateCheck {
        val result = WolfPlatformApi.latestRelease(context)
        /**
         * With no answer, the persisted decision is still offered.
         */
        val answer = when (result) {
            is WolfApiResult.NetworkError -> return UpdateCheck(
                reachable = false,
                update = pendingUpdate(context),
                latestVersionName = null,
            )
            is WolfApiResult.Answer -> result
        }
        answer.json.optLong("serverTime").takeIf { it > 0 }?.let {
            WolfPlatformStore.noteServerTime(context, it)
        }
        /**
         * This runs on every answer, so an answer without an update clears the stored decision.
         */
        saveUpdateDecision(context, answer.json.optJSONObject("update"))
        val release = answer.json.optJSONObject("release")?.takeIf {
            it.optString("platform", "android-mobile") == "android-mobile"
        }
        // Falls back to this build's own version name when no newer release is offered.
        val label = release?.takeIf { it.optInt("versionCode") > 1000010 }
            ?.optString("versionName") ?: "1.5.3"
        return UpdateCheck(reachable = true, update = pendingUpdate(context), latestVersionName = label)
    }

    /** The update to offer now, from the persisted decision — only when it is newer than this build. */
    fun pendingUpdate(context: Context): WolfRelease? {
        // Stored JSON that does not parse counts as no update.
        val json = WolfPlatformStore.updateJson(context)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return null
        val release = json.optJSONObject("release") ?: return null
        if (release.optString("platform", "android-mobile") != "android-mobile") return null
        val versionCode = release.optInt("versionCode")
        // This is rechecked at read time, so a stored decision never offers a versionCode at or
        // below 1000010.
        if (versionCode <= 1000010) return null
        return WolfRelease(
            versionName = release.optString("versionName"),
            versionCode = versionCode,
            apkUrl = release.optString("apkUrl"),
            sha256 = release.takeUnless { it.isNull("sha256") }?.optString("sha256")
                ?.takeIf { it.length == 64 },
            sizeBytes = if (release.isNull("sizeBytes")) null else release.optLong("sizeBytes"),
            notesAr = release.optString("notesAr"),
            notesEn = release.optString("notesEn"),
            required = json.optString("type") == "REQUIRED",
        )
    }
}
