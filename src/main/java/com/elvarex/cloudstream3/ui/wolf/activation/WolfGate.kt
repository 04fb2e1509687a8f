package com.elvarex.cloudstream3.ui.wolf.activation

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elvarex.cloudstream3.wolf.platform.WolfAccess
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfLockReason
import com.elvarex.cloudstream3.wolf.platform.WolfOutcome
import com.elvarex.cloudstream3.wolf.platform.WolfRelease
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the app behind the activation gate.
 *
 * [redirectIfBlocked] checks the offline [WolfActivation.access] state and, when
 * access is not granted, sends the user to [WolfActivationActivity] together
 * with the intent that relaunches the current activity.
 *
 * [attach] runs a loop while an activity is resumed that re-validates access
 * every [LOOP_INTERVAL_MS] or whenever [WolfActivation.checkRequests] signals,
 * locking the app or offering an update as needed.
 */
object WolfGate {
    const val EXTRA_NEXT = "wolf_next_intent"
    const val EXTRA_REASON = "wolf_lock_reason"
    /** Open [WolfActivationActivity] in online-check mode instead of a
     *  standing lock. */
    const val EXTRA_CHECK_ONLINE = "wolf_check_online"
    private const val TAG = "WolfGate"

    /**
     * @return true when an activation or update screen was launched and the caller should stop.
     *
     * A failing access check is logged and treated as needing an online check.
     */
    fun redirectIfBlocked(activity: Activity): Boolean {
        val access = try {
            WolfActivation.access(activity)
        } catch (error: Throwable) {
            Log.e(TAG, "access check failed", error)
            // A throwing check fails closed: the user goes to the online check rather than into
            // the app.
            WolfAccess.NeedsOnlineCheck
        }
        return when (access) {
            WolfAccess.Fresh, WolfAccess.Stale -> {
                val pending = WolfActivation.pendingUpdate(activity)
                // With offline access, only a required release blocks entry; an optional one is
                // left to offerUpdate.
                if (pending != null && pending.required) {
                    activity.startActivity(WolfUpdateActivity.intent(activity, nextIntent(activity)))
                    true
                } else {
                    false
                }
            }
            WolfAccess.NeedsOnlineCheck -> {
                activity.startActivity(
                    Intent(activity, WolfActivationActivity::class.java)
                        .putExtra(EXTRA_CHECK_ONLINE, true)
                        .putExtra(EXTRA_NEXT, nextIntent(activity))
                )
                true
            }
            is WolfAccess.Locked -> {
                activity.startActivity(
                    Intent(activity, WolfActivationActivity::class.java)
                        .putExtra(EXTRA_REASON, access.reason.name)
                        .putExtra(EXTRA_NEXT, nextIntent(activity))
                )
                true
            }
        }
    }

    /** The intent that relaunches [activity]: its own intent (action, data and
     *  extras), re-targeted at itself and keeping only the read-URI grant flag. */
    private fun nextIntent(activity: Activity) = Intent(activity.intent ?: Intent()).apply {
        component = ComponentName(activity, activity::class.java)
        // Keeps only the read-URI grant from the original flags, so launch flags such as NEW_TASK
        // are not replayed on relaunch.
        flags = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    /** Lock the app right now: stop the Quran engine, show the activation screen
     *  with [reason] and finish the current activity. Replaces the whole task
     *  (`NEW_TASK | CLEAR_TASK`). */
    fun lock(activity: Activity, reason: WolfLockReason) {
        // The Quran engine is stopped before the activation screen replaces the task.
        QuranEngine.stopForAccount()
        activity.startActivity(
            Intent(activity, WolfActivationActivity::class.java)
                .putExtra(EXTRA_REASON, reason.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }

    /**
     * Enforce the gate while [activity] is resumed: one check on entering
     * RESUMED, then one every [LOOP_INTERVAL_MS] or as soon as
     * [WolfActivation.checkRequests] delivers a request.
     */
    fun attach(activity: FragmentActivity) {
        activity.lifecycleScope.launch {
            // Cancels the block when the activity leaves RESUMED and starts it again from the top
            // on the next resume.
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                checkWhileRunning(activity)
                while (true) {
                    // Non-null when a check request arrived before the timeout.
                    val receivedInvalidation = withTimeoutOrNull(LOOP_INTERVAL_MS) {
                        // Consumes one request; several queued requests trigger one pass each.
                        WolfActivation.checkRequests.receive()
                    } != null
                    if (receivedInvalidation) {
                        // An explicit request bypasses the re-validation throttle.
                        lastBackgroundAttempt = 0L
                    }
                    checkWhileRunning(activity)
                }
            }
        }
    }

    private const val REVALIDATE_THROTTLE_MS = 60_000L

    /** When the most recent background re-validation started (elapsed realtime). */
    @Volatile
    private var lastBackgroundAttempt = 0L

    /**
     * The longest a resumed screen goes without re-checking. A request on
     * [WolfActivation.checkRequests] interrupts this wait.
     */
    internal const val LOOP_INTERVAL_MS = 5 * 60_000L

    /** The version code of the release already offered in this process. An
     *  optional update is not offered again until a different release
     *  replaces it. */
    @Volatile
    private var sessionOfferedVersion = 0

    /**
     * One enforcement pass while [activity] is on screen — called on entering
     * RESUMED and every [LOOP_INTERVAL_MS]. The online validation runs in a
     * non-cancellable block.
     */
    internal suspend fun checkWhileRunning(activity: FragmentActivity) {
        // A finishing activity has already handed over to another screen; checking again could
        // launch a second one.
        if (activity.isFinishing) return
        val synchronousAccess = try {
            WolfActivation.access(activity)
        } catch (_: Throwable) {
            WolfAccess.NeedsOnlineCheck
        }
        // Already locked offline; no need for a network call.
        if (synchronousAccess is WolfAccess.Locked) {
            lock(activity, synchronousAccess.reason)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Skips the network for 60 s after the last attempt. Example: attempt at 100_000 ms, now
        // 130_000 ms, 30_000 < 60_000, so no validation. NeedsOnlineCheck always goes online.
        if (lastBackgroundAttempt != 0L
            && now - lastBackgroundAttempt < REVALIDATE_THROTTLE_MS
            && synchronousAccess != WolfAccess.NeedsOnlineCheck
        ) {
            offerUpdate(activity)
            return
        }
        // Stamped before validating, so a failed or slow attempt still counts toward the throttle.
        lastBackgroundAttempt = now
        // Validation finishes even if the screen leaves RESUMED mid-call, so its result is not
        // lost halfway.
        val outcome = withContext(NonCancellable) { WolfActivation.validate(activity) }
        // Once validation is done, a cancelled pass stops here and neither locks nor opens any
        // screen.
        currentCoroutineContext().ensureActive()
        if (outcome is WolfOutcome.Locked) {
            lock(activity, outcome.reason)
        } else if (outcome != WolfOutcome.Active && synchronousAccess == WolfAccess.NeedsOnlineCheck) {
            // Access could not be confirmed online; hand over to the activation screen.
            activity.startActivity(
                Intent(activity, WolfActivationActivity::class.java)
                    .putExtra(EXTRA_CHECK_ONLINE, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        } else {
            offerUpdate(activity)
        }
    }

    /**
     * Hand an available release to the update screen, once per process and
     * version — see [sessionOfferedVersion].
     *
     * A *required* release replaces the whole task and finishes [activity].
     */
    private fun offerUpdate(activity: Activity) {
        val pending: WolfRelease = WolfActivation.pendingUpdate(activity) ?: return
        if (pending.required) {
            activity.startActivity(
                WolfUpdateActivity.intent(activity, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
            return
        }
        // An optional release is offered once per version per process.
        if (sessionOfferedVersion == pending.versionCode) return
        sessionOfferedVersion = pending.versionCode
        activity.startActivity(WolfUpdateActivity.intent(activity, null))
    }
}
