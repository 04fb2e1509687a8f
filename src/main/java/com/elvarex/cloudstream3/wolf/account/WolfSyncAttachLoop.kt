package com.elvarex.cloudstream3.wolf.account

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay

// Refreshes the session and syncs once, then syncs every minute while signed in.
suspend fun WolfSyncAttachLoop(activity: FragmentActivity) {
    val app = activity
    if (WolfAccount.isSignedIn(app)) {
        WolfAccount.refresh(app)
        // A failed sync is swallowed so the periodic loop still starts.
        runCatching { WolfSync.syncNow(app) }
    }
    // Ends only when cancelled.
    while (true) {
        delay(60_000L)
        if (WolfAccount.isSignedIn(app)) {
            runCatching { WolfSync.syncNow(app) }
        }
    }
}
