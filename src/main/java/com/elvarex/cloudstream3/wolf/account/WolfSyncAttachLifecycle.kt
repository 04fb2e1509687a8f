/*
 * Runs the sync loop while the activity is resumed; pausing cancels it, and each resume restarts
 * it.
 */
package com.elvarex.cloudstream3.wolf.account

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun WolfSyncAttachLifecycle(activity: FragmentActivity) {
    activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        WolfSyncAttachLoop(activity)
    }
}
