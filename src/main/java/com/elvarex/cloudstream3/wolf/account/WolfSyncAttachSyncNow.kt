/*
 * Runs one sync immediately; any exception it throws is caught and discarded.
 */
package com.elvarex.cloudstream3.wolf.account

import android.content.Context

suspend fun WolfSyncAttachSyncNow(app: Context) {
    runCatching { WolfSync.syncNow(app) }
}
