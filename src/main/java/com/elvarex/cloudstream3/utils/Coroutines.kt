package com.elvarex.cloudstream3.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Coroutines {
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [work] on the IO dispatcher; a throw is logged, never rethrown. */
    fun ioSafe(work: suspend CoroutineScope.() -> Unit): Job = ioScope.launch {
        try {
            work()
        } catch (t: Throwable) {
            Log.e("Coroutines", "ioSafe work failed", t)
        }
    }
}
