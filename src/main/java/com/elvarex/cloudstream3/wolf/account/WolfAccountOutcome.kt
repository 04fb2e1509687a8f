package com.elvarex.cloudstream3.wolf.account

/** Result of an account request. */
sealed interface WolfAccountOutcome {
    /**
     * Both durations are in seconds and are kept as sent; nothing here checks them.
     */
    data class CodeSent(
        val otpId: String,
        val expiresInSeconds: Int,
        val resendAfterSeconds: Int
    ) : WolfAccountOutcome

    data class SignedIn(val profile: WolfUserProfile) : WolfAccountOutcome

    data object Active : WolfAccountOutcome

    data class Devices(val maxDevices: Int, val devices: List<WolfLinkedDevice>) :
        WolfAccountOutcome

    /**
     * This is distinct from Failed with error "OFFLINE", which accountError also maps to a
     * message.
     */
    data object Offline : WolfAccountOutcome

    /**
     * @param retryAfterSeconds seconds to wait before retrying, if known.
     */
    data class Failed(val error: String, val retryAfterSeconds: Long? = null) : WolfAccountOutcome
}
