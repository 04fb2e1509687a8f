package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

class WolfSyncAttachNetworkCallback(private val activity: FragmentActivity, private val app: Context) : ConnectivityManager.NetworkCallback() {
    private var seen = false

    // The first callback is skipped; later ones request a sync while the activity is started.
    override fun onAvailable(network: Network) {
        // Read before setting, so only the first call is skipped, and a call while stopped still
        // consumes that skip.
        val previouslySeen = seen
        seen = true
        if (previouslySeen && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            WolfSync.requestSync(app)
        }
    }
}
