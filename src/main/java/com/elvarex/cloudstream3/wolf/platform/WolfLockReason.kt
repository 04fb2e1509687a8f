package com.elvarex.cloudstream3.wolf.platform

/**
 * Why the app must lock.
 */
enum class WolfLockReason { SIGNED_OUT, SUSPENDED, EXPIRED, REVOKED, SESSION_ENDED }
