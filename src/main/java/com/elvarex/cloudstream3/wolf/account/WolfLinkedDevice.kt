/*
 * Holds one linked-device entry, as listed in a Devices account outcome.
 */
package com.elvarex.cloudstream3.wolf.account

data class WolfLinkedDevice(
    val id: String,
    val platform: String,
    val formFactor: String?,
    val name: String?,
    val appVersionName: String?,
    val linkedAt: Long,
    val lastSeenAt: Long,
    val current: Boolean
)
