package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Tries a full sync, once, after the next-up state changes. Failures are swallowed.
 */
internal suspend fun CoroutineScope.noteNextUp(ctx: Context) {
    // Every Throwable from the sync is caught and dropped here, unseen by callers.
    runCatching { WolfSync.syncNow(ctx) }
}
