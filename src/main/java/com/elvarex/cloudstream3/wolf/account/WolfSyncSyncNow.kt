package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Runs a full sync pass. No-op when signed out. The [lock] serialises callers, so concurrent
 * calls can't interleave their sync passes.
 */
internal suspend fun WolfSync.syncNow(context: Context) {
    // Checked before locking, so signed-out calls never wait on a running pass.
    if (!WolfAccount.isSignedIn(context)) return
    lock.withLock {
        syncing = true
        try {
            syncLocked(context)
        } finally {
            // Runs even when syncLocked throws, so syncing never stays true.
            syncing = false
        }
    }
}
