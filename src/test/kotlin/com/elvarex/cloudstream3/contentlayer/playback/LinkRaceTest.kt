/*
 * Runs ProgressiveLinkRace over three sources with a 10,000 ms stagger, where source 0 emits
 * nothing. Source 0 is reported failed, only link1 is delivered, and the Outcome holds 1, [0] and
 * 1.
 */
package com.elvarex.cloudstream3.contentlayer.playback

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkRaceTest {
    @Test
    fun aSourceEndingWithoutALinkFailsAndTheNextOneWins() = runBlocking {
        val delivered = mutableListOf<String>()
        val failed = mutableListOf<Int>()
        val outcome = ProgressiveLinkRace(staggerMs = 10_000).run<String>(3, { i, emit -> if (i > 0) emit("link$i") },
            isLink = { it.startsWith("link") }, deliver = { delivered += it }, onFailed = { failed += it })
        assertEquals(ProgressiveLinkRace.Outcome(1, listOf(0), 1), outcome)
        assertEquals(listOf("link1"), delivered)
        assertEquals(listOf(0), failed)
    }
}
