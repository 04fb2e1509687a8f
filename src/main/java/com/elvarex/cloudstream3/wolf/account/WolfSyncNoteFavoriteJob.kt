/*
 * Runs a sync right away, discarding any exception it throws.
 */
package com.elvarex.cloudstream3.wolf.account

import android.content.Context

suspend fun WolfSyncNoteFavoriteJob(ctx: Context) {
    runCatching { WolfSync.syncNow(ctx) }
}
