/*
 * Turns JSON bodies from TVMaze and AniList into show records and upcoming-episode values. Each
 * public entry point parses its body with one shared lenient Json instance inside runCatching, so
 * malformed input yields null, false or an empty list instead of throwing. TVMaze episodes pass
 * two stages: tvMazeListed reads the listing fields, then valid applies the expiry check and the
 * MAX_AHEAD_DAYS window. AniList's next airing episode goes through the same valid check. Callers
 * supply the current time and zone, and the object holds no mutable state.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Parsers for the schedule providers' responses. */
internal object ScheduleParsers {

    /**
     * Upper bound for reportable episodes, in days; valid turns it into 180 × 86_400_000 =
     * 15_552_000_000 ms past now.
     */
    const val MAX_AHEAD_DAYS = 180L

    /**
     * Lenient parsing accepts some non-standard JSON, such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject
    /**
     * Yields null for a missing key, a non-primitive value, JSON null or a blank string, so "" and
     * "  " count as absent.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)
        ?.takeIf { it !is JsonNull }?.contentOrNull?.takeIf { it.isNotBlank() }
    /**
     * A quoted number such as "12" still reads as 12, because intOrNull parses the primitive's
     * content.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    /**
     * Reads the leading year of an ISO date, e.g. "2014-09-15" gives 2014; a short or non-numeric
     * prefix gives null.
     */
    private fun yearOf(date: String?): Int? = date?.take(4)?.toIntOrNull()

    // ---- TVMaze -------------------------------------------------------------

    fun tvMazeSearch(body: String): List<TvMazeShow> = runCatching {
        // Each search hit wraps its show under "show"; hits without an id or name are dropped, and
        // a non-array body gives an empty list.
        json.parseToJsonElement(body).jsonArray.mapNotNull { obj(obj(it)?.get("show"))?.tvMazeShow() }
    }.getOrDefault(emptyList())

    fun tvMazeShow(body: String): TvMazeShow? = runCatching {
        obj(json.parseToJsonElement(body))?.tvMazeShow()
    }.getOrNull()

    /**
     * A show needs both an id and a non-blank name; the country code comes from network, or from
     * webChannel only when network is missing or not an object.
     */
    private fun JsonObject.tvMazeShow(): TvMazeShow? {
        val id = int("id") ?: return null
        val name = str("name") ?: return null
        return TvMazeShow(
            id = id,
            name = name,
            premiered = yearOf(str("premiered")),
            ended = yearOf(str("ended")),
            status = str("status"),
            language = str("language"),
            country = (obj(this["network"]) ?: obj(this["webChannel"]))?.let { net ->
                obj(net["country"])?.str("code")
            },
            type = str("type"),
            imdbId = obj(this["externals"])?.str("imdb"),
        )
    }

    fun tvMazeNext(body: String, nowMs: Long, zone: ZoneId): UpcomingEpisode? = runCatching {
        val show = obj(json.parseToJsonElement(body)) ?: return@runCatching null
        val showId = show.int("id") ?: return@runCatching null
        // The next episode sits under _embedded.nextepisode; if it fails the validity window, the
        // result is null.
        val next = obj(obj(show["_embedded"])?.get("nextepisode")) ?: return@runCatching null
        tvMazeEpisode(showId, next, nowMs, zone)
    }.getOrNull()

    /** True when TVMaze still lists a next episode that has already expired;
     *  false when it lists none, lists a pending one, or the body can't be parsed. */
    fun tvMazeNextPassed(body: String, nowMs: Long, zone: ZoneId): Boolean = runCatching {
        val show = obj(json.parseToJsonElement(body)) ?: return@runCatching false
        val showId = show.int("id") ?: return@runCatching false
        val next = obj(obj(show["_embedded"])?.get("nextepisode")) ?: return@runCatching false
        // Only the listing checks apply here, not the validity window.
        tvMazeListed(showId, next)?.expired(nowMs, zone) == true
    }.getOrDefault(false)

    fun tvMazeFirstFuture(showId: Int, body: String, nowMs: Long, zone: ZoneId): UpcomingEpisode? =
        runCatching {
            // Every entry goes through tvMazeEpisode, so non-regular, expired and far-future
            // episodes are dropped before the earliest is picked; an empty result gives null.
            json.parseToJsonElement(body).jsonArray
                .mapNotNull { obj(it)?.let { ep -> tvMazeEpisode(showId, ep, nowMs, zone) } }
                .minByOrNull { airMoment(it, zone) ?: Long.MAX_VALUE }
        }.getOrNull()

    /** Air time in ms, falling back to the start of the air date in [zone]. */
    private fun airMoment(upcoming: UpcomingEpisode, zone: ZoneId): Long? =
        upcoming.airsAtMs
            ?: upcoming.localDate(zone)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()

    fun tvMazeEpisode(showId: Int, ep: JsonObject, nowMs: Long, zone: ZoneId): UpcomingEpisode? =
        tvMazeListed(showId, ep)?.takeIf { valid(it, nowMs, zone) }

    /** Parses a listed episode without applying the validity window. */
    private fun tvMazeListed(showId: Int, ep: JsonObject): UpcomingEpisode? {
        // Only regular episodes count.
        val type = ep.str("type")
        // An episode with no type is accepted.
        if (type != null && type != "regular") return null
        val dateIso = ep.str("airdate") ?: return null
        // An unparsable airdate drops the episode instead of guessing a date.
        val date = runCatching { LocalDate.parse(dateIso) }.getOrNull() ?: return null
        // The exact airstamp is used only when an airtime is listed; otherwise the episode stays
        // date-only.
        val airsAtMs = if (ep.str("airtime") != null) {
            ep.str("airstamp")
                ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
        } else null
        return UpcomingEpisode(
            source = ScheduleSource.TVMAZE,
            showId = showId,
            season = ep.int("season"),
            episode = ep.int("number"),
            airsAtMs = airsAtMs,
            airDate = if (airsAtMs == null) date.toString() else null,
        )
    }

    /** An episode is reportable only when it hasn't expired and airs no more
     *  than [MAX_AHEAD_DAYS] from now. Date-only episodes are measured from
     *  the start of their air date. */
    fun valid(upcoming: UpcomingEpisode, nowMs: Long, zone: ZoneId): Boolean {
        if (upcoming.expired(nowMs, zone)) return false
        val moment = airMoment(upcoming, zone) ?: return false
        // With nowMs = 0, a moment of exactly 15_552_000_000 passes and one millisecond later
        // fails.
        return moment <= nowMs + MAX_AHEAD_DAYS * 86_400_000L
    }

    // ---- AniList ---------------------------------------------------------------

    private fun aniListMedia(o: JsonObject, nowMs: Long, zone: ZoneId): AniListMedia? {
        val id = o.int("id") ?: return null
        val title = obj(o["title"])
        val titles = listOfNotNull(title?.str("romaji"), title?.str("english"), title?.str("native"))
        // A missing or non-array synonyms field gives no synonyms, and blank entries are dropped.
        val synonyms = ((o["synonyms"] as? JsonArray) ?: emptyList<JsonElement>())
            .mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf(String::isNotBlank) }
        val next = obj(o["nextAiringEpisode"])?.let { nx ->
            val airingAt = (nx["airingAt"] as? JsonPrimitive)?.longOrNull ?: return@let null
            UpcomingEpisode(
                source = ScheduleSource.ANILIST,
                showId = id,
                season = null,
                episode = nx.int("episode"),
                airsAtMs = airingAt * 1000L,
            ).takeIf { v -> valid(v, nowMs, zone) }
        }
        return AniListMedia(
            id = id,
            format = o.str("format"),
            status = o.str("status"),
            startYear = obj(o["startDate"])?.int("year") ?: o.int("seasonYear"),
            titles = (titles + synonyms).distinct(),
            next = next,
        )
    }

    /** `null` when the response carries errors and no data, has no media
     *  list, or can't be parsed. */
    fun aniListPage(body: String, nowMs: Long, zone: ZoneId): List<AniListMedia>? = runCatching {
        val root = json.parseToJsonElement(body).jsonObject
        // A response that carries errors alongside data is still parsed.
        if (root["errors"] is JsonArray && (root["data"] == null || root["data"] is JsonNull)) {
            return@runCatching null
        }
        val page = obj(obj(root["data"])?.get("Page")) ?: return@runCatching null
        // Media without an id are dropped, while a missing media key makes the whole result null
        // rather than empty.
        page["media"]?.jsonArray?.mapNotNull { obj(it)?.let { m -> aniListMedia(m, nowMs, zone) } }
            ?: return@runCatching null
    }.getOrNull()
}
