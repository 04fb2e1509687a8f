/*
 * Waits 1.5 seconds, then pushes changes only when WolfPlatformStore.syncImported returns true.
 */
package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

suspend fun WolfSyncFlushSoonJob(ctx: Context) {
    delay(1_500L)
    runCatching {
        // The shared lock keeps this push from overlapping other holders of WolfSync.lock;
        // failures are discarded.
        WolfSync.lock.withLock {
            if (WolfPlatformStore.syncImported(ctx)) WolfSync.pushChanges(ctx)
        }
    }
}
