/*
 * Holds one profile's account fields as immutable values.
 */
package com.elvarex.cloudstream3.wolf.account

/**
 * Expiry fields are nullable; data class supplies equality and copy.
 */
data class WolfUserProfile(
    val email: String,
    val status: String,
    val expiresAt: Long?,
    val daysRemaining: Int?,
    val maxDevices: Int,
)
