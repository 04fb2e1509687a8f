/*
 * Calls recheckIfRecoverable on the activation screen, then waits thirty seconds, repeating until
 * cancelled.
 */
package com.elvarex.cloudstream3.ui.wolf.activation

import kotlinx.coroutines.delay

internal suspend fun WolfActivationActivity.recheckWhileNotRecoverable() {
    // Never exits on its own; only cancellation, seen at delay, stops it.
    while (true) {
        recheckIfRecoverable()
        delay(30_000)
    }
}
