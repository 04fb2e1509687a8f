/*
 * Defines four closed access states, so `when` expressions over them can be exhaustive; only
 * Locked carries a reason.
 */
package com.elvarex.cloudstream3.wolf.platform

/**
 * Platform access level.
 */
sealed interface WolfAccess {
    data object Fresh : WolfAccess
    data class Locked(val reason: WolfLockReason) : WolfAccess
    data object NeedsOnlineCheck : WolfAccess
    data object Stale : WolfAccess
}
