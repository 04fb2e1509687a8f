package com.elvarex.cloudstream3.mvvm

import com.elvarex.api.Log

/** Logs a caught error with its stack trace. */
fun logError(throwable: Throwable) {
    Log.e("LogError", android.util.Log.getStackTraceString(throwable))
}
