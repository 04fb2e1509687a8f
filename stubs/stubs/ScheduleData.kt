/*
 * Stand-in support, not part of the app: the shows and airing dates (stubs/schedule/shows.json) that
 * the TVmaze stand-in and the AniList stand-in's airing fields answer from. A show with `firstAirs`
 * airs an episode every `everyDays` days from then on; which one is next is worked out per request
 * from the current time.
 */
package stubs

import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.time.Instant

data class StubShow(
    val name: String,
    val tvmaze: Int? = null,
    val anilist: Int? = null,
    val premiered: String? = null,
    val ended: String? = null,
    val status: String? = null,
    val language: String? = null,
    val country: String? = null,
    val imdb: String? = null,
    val season: Int = 1,
    val firstAirs: String? = null,
    val everyDays: Int = 7,
) {
    /** Air time of episode [number] (1-based), when the show airs. */
    fun airsAt(number: Int): Instant? =
        firstAirs?.let { Instant.parse(it).plusSeconds((number - 1) * everyDays * 86_400L) }

    /** The first episode airing after [now]; null when the show has no airing dates. */
    fun nextNumber(now: Instant = Instant.now()): Int? {
        val first = Instant.parse(firstAirs ?: return null)
        if (now.isBefore(first)) return 1
        return ((now.epochSecond - first.epochSecond) / (everyDays * 86_400L)).toInt() + 2
    }
}

object ScheduleData {
    val shows: List<StubShow> by lazy { SiteData.json.readValue(File(StubServer.dir, "schedule/shows.json")) }

    fun byAniList(id: Int) = shows.firstOrNull { it.anilist == id }
}
