package com.elvarex.cloudstream3.contentlayer.adapter

import kotlinx.coroutines.CoroutineScope

/** Runs the guarded [block] from within a coroutine scope; the scope itself is not used. */
internal class GuardedResult(private val block: suspend () -> Any?) {
    /**
     * The scope is ignored; the block runs in the caller's own coroutine context.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? =
        block()
}
