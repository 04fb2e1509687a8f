package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Fires a best-effort sync attempt. A missing context or any failure is swallowed.
 */
internal suspend fun CoroutineScope.requestSync(app: Context?) {
    // A null app throws at !!, which runCatching catches, so no sync runs.
    runCatching { WolfSync.syncNow(app!!) }
}
