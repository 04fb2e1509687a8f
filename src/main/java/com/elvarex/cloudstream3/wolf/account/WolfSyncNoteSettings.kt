package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Tries a full sync, once, after a local settings edit. Failures are swallowed.
 */
internal suspend fun CoroutineScope.noteSettings(ctx: Context) {
    // Every Throwable from the sync is caught and dropped here, unseen by callers.
    runCatching { WolfSync.syncNow(ctx) }
}
