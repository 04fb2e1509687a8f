package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.elvarex.cloudstream3.wolf.account.WolfSync
import com.elvarex.cloudstream3.wolf.quran.QuranSync
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test-side: runs the main looper in 50 ms steps, pausing [pauseMs] of wall time between them (the
 * work runs on background threads), until [until] holds; fails after [steps] steps.
 */
fun settleLooper(steps: Int = 900, pauseMs: Long = 10, until: () -> Boolean) {
    repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (runCatching(until).getOrDefault(false)) return
        Thread.sleep(pauseMs)
    }
    throw AssertionError("timed out")
}

/** The screens the running test began through [startScreen]; [endScreens] ends them. */
private val begun = mutableListOf<AutoCloseable>()

/** Test-side: starts [type] as the host does (created, started, resumed) and keeps it for [endScreens]. */
fun <T : Activity> startScreen(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { begun += it }

/**
 * Test-side, from each screen test's @After: ends the screens the test began (their players, view
 * models and image loads with them), waits for the pushes that stopping them starts (the account's
 * and the Quran's sync, each in its own scope) and runs what that leaves on the main looper, so
 * nothing of the test runs during the next test's set-up.
 */
fun endScreens() {
    begun.reversed().forEach { it.close() }
    begun.clear()
    runBlocking {
        listOf(WolfSync, QuranSync).forEach { sync ->
            val scope = sync.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(sync) as CoroutineScope
            scope.coroutineContext.job.children.forEach { it.join() }
        }
    }
    shadowOf(Looper.getMainLooper()).idle()
}
