/*
 * Orders triples by the sortKey of their middle UpcomingEpisode, computed in the given zone, and
 * ignores the first and third elements. The zone must be non-null once comparing starts, because
 * it is asserted with !!.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.schedule.UpcomingEpisode
import java.time.ZoneId

internal class UpcomingEpisodeOrder(
    private val zone: ZoneId?,
) : Comparator<Triple<*, UpcomingEpisode, *>> {
    override fun compare(
        o1: Triple<*, UpcomingEpisode, *>,
        o2: Triple<*, UpcomingEpisode, *>,
    ): Int = o1.second.sortKey(zone!!).compareTo(o2.second.sortKey(zone))
}
