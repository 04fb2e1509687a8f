/*
 * Hands debug, info, warning and error messages with their tag unchanged to android.util.Log, so
 * callers log through one object.
 */
package com.elvarex.api

/** Logging through android.util.Log. */
object Log {
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        android.util.Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
