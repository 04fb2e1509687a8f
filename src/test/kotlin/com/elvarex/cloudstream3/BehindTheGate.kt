package com.elvarex.cloudstream3

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import com.elvarex.cloudstream3.ui.wolf.activation.WolfGate
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.wolf.account.WolfSync
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfDeviceIdentity
import com.elvarex.cloudstream3.wolf.platform.WolfEntitlement
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import com.elvarex.cloudstream3.wolf.platform.WolfStatus
import kotlinx.coroutines.runBlocking

/**
 * Test-side only: lets a test begin behind the activation gate. No entitlement can be signed here,
 * so it stores a session and a token and puts the token's entitlement into WolfActivation's cache
 * of verified tokens; and it marks the gate's background check as just run and takes out a check
 * an earlier test's refusal asked for, so the refusing stand-in is not asked while the test runs
 * (the new screen's gate would re-check the made-up session and sign it out). Nothing in the app's
 * code changes.
 */
object BehindTheGate {
    private const val TOKEN = "test-entitlement"
    private const val DAY = 86_400_000L

    /** The screens begun after [enter]; Robolectric leaves them resumed when their test ends. */
    private val screens = mutableListOf<Activity>()

    fun enter(context: Context) {
        pauseEarlierScreens()
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(Screens)
        val now = System.currentTimeMillis()
        WolfPlatformStore.saveAccount(context, "test-session", "{}", null)
        WolfPlatformStore.saveEntitlement(context, TOKEN, now)
        val entitlement = WolfEntitlement(
            null, null, WolfDeviceIdentity.installId(context), WolfStatus.ACTIVE, null, now, now + DAY, now + 2 * DAY,
        )
        set(WolfActivation::class.java, "verified", TOKEN to entitlement)
        set(WolfGate::class.java, "lastBackgroundAttempt", maxOf(1L, SystemClock.elapsedRealtime()))
        // Home asks for a sync on each resume: the pull counts as just run, so the refusing stand-in is not asked.
        set(WolfSync::class.java, "lastPull", maxOf(1L, SystemClock.elapsedRealtime()))
        WolfActivation.checkRequests.tryReceive()
        // Each test's app is a fresh install (its own files): an earlier test's extension bootstrap ends first; what it
        // recorded into this app's key store after this app began (plugins, repository) goes, and the providers its
        // plugins brought leave the process-wide provider list and the content layer.
        val until = System.currentTimeMillis() + 30_000
        while (AnimeTvRepoBootstrap.status.value == AnimeTvRepoBootstrap.Status.RUNNING && System.currentTimeMillis() < until) Thread.sleep(50)
        with(DataStore) { context.getSharedPrefs() }.edit().remove("plugins_online").remove("repositories").commit()
        APIHolder.apis.withLock { APIHolder.apis.removeAll { it.sourcePlugin != null } }
        runBlocking { ContentLayerBootstrap.syncFromCloudStream("test") }
    }

    /**
     * Pauses the screens that earlier tests began behind the gate, so the gate loop of each stops
     * waiting on WolfActivation.checkRequests and no longer takes a later test's check requests.
     */
    fun pauseEarlierScreens() {
        screens.filterIsInstance<ComponentActivity>().map { it.lifecycle as LifecycleRegistry }
            .filter { it.currentState == Lifecycle.State.RESUMED }.forEach { it.currentState = Lifecycle.State.STARTED }
        screens.clear()
    }

    private object Screens : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { screens.add(activity) }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun set(owner: Class<*>, field: String, value: Any) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
}
