package com.elvarex.cloudstream3.wolf.platform

/**
 * One resolved answer from the gate after a resolve attempt.
 *
 * - [Active]: access is allowed.
 * - [Offline]: no network answer was available.
 * - [ClockWrong]: the device clock was judged wrong.
 * - [Locked]: access is locked for the given [WolfLockReason].
 * - [RateLimited]: retry after the given number of seconds.
 * - [Failed]: the attempt failed, with an optional error.
 */
sealed interface WolfOutcome {
    data object Active : WolfOutcome
    data object Offline : WolfOutcome
    data object ClockWrong : WolfOutcome
    /**
     * Only this case carries a lock reason.
     */
    data class Locked(val reason: WolfLockReason) : WolfOutcome
    data class RateLimited(val retryAfterSeconds: Long) : WolfOutcome
    /**
     * The error is null when the attempt gave no message.
     */
    data class Failed(val error: String?) : WolfOutcome
}
