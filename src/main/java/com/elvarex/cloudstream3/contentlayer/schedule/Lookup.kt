package com.elvarex.cloudstream3.contentlayer.schedule

/**
 * A lookup either produced an answer or found nothing. Finding nothing is an
 * expected outcome, not a failure.
 */
sealed class Lookup<out T> {
    data class Found<T>(val value: T) : Lookup<T>()
    /**
     * NotFound is typed Lookup<Nothing>, so because T is covariant this one shared instance serves
     * every Lookup<T>.
     */
    data object NotFound : Lookup<Nothing>()
}
