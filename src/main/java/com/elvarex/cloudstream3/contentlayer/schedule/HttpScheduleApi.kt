/*
 * Fetches show and anime schedules from TVmaze over GET and from AniList over GraphQL POST,
 * turning each HTTP answer into a parsed list or a Lookup. Each request goes through a private
 * helper that runs inside that host's RateGate, catches exceptions and sets the gate's
 * blockedUntil on a 429. The public methods then map status codes and pass bodies to
 * ScheduleParsers together with the injected clock and zone. tvMazeNext may make a second request
 * when the announced next episode has already aired.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import com.elvarex.api.Log
import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Production [ScheduleApi]: requests via NiceHttp under two independent rate
 * gates (550ms / 2100ms), each blocked for a while after a 429.
 * Every call returns null on failure — verdicts only come from [ScheduleParsers].
 * Dates follow the zone read per parse from [zone] (device zone by default).
 */
class HttpScheduleApi(
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) : ScheduleApi {
    private val tvMaze = RateGate(TVMAZE_INTERVAL_MS)
    private val aniList = RateGate(ANILIST_INTERVAL_MS)
    private val headers = mapOf(
        "User-Agent" to USER_AGENT,
        "Accept" to "application/json",
    )

    /**
     * Returns the status code with the body for any response so callers can treat 200 and 404
     * differently; it is null only when the call throws.
     */
    private suspend fun tvMazeGet(path: String): Pair<Int, String>? = tvMaze.pass {
        runCatching {
            val res = app.get(TVMAZE + path, headers, timeout = TIMEOUT_S)
            if (res.code == 429) tvMaze.blockedUntil = System.currentTimeMillis() + BACKOFF_MS
            res.code to res.text
        }.onFailure { Log.w(TAG, "TVmaze $path failed: ${it.message}") }.getOrNull()
    }

    override suspend fun tvMazeSearch(query: String): List<TvMazeShow>? {
        // Any code other than 200 yields null rather than an empty list, so a failed search stays
        // apart from a search with no matches.
        val (code, body) = tvMazeGet("/search/shows?q=${enc(query)}") ?: return null
        return if (code == 200) ScheduleParsers.tvMazeSearch(body) else null
    }

    override suspend fun tvMazeByImdb(imdbId: String): Lookup<TvMazeShow>? {
        val (code, body) = tvMazeGet("/lookup/shows?imdb=${enc(imdbId)}") ?: return null
        // A 200 whose body the parser rejects gives null through ?.let, while 404 is a definite
        // NotFound.
        return when (code) {
            200 -> ScheduleParsers.tvMazeShow(body)?.let { Lookup.Found(it) }
            404 -> Lookup.NotFound
            else -> null
        }
    }

    override suspend fun tvMazeNext(showId: Int): Lookup<UpcomingEpisode>? {
        val (code, body) = tvMazeGet("/shows/$showId?embed=nextepisode") ?: return null
        if (code == 404) return Lookup.NotFound
        if (code != 200) return null
        // The clock and zone are read once so that every parser call below judges against the same
        // instant and zone.
        val now = nowMs()
        val zone = zone()
        ScheduleParsers.tvMazeNext(body, now, zone)?.let { return Lookup.Found(it) }
        // no upcoming next-episode: only when the announced one has already
        // passed, look for the first future episode in the full list
        if (!ScheduleParsers.tvMazeNextPassed(body, now, zone)) return Lookup.NotFound
        // This second request passes the same TVmaze gate, so it waits out its own interval after
        // the first.
        val (eCode, eBody) = tvMazeGet("/shows/$showId/episodes") ?: return null
        if (eCode != 200) return null
        return ScheduleParsers.tvMazeFirstFuture(showId, eBody, now, zone)
            ?.let { Lookup.Found(it) } ?: Lookup.NotFound
    }

    private suspend fun aniListQuery(query: String, variables: JsonObject): String? =
        aniList.pass {
            runCatching {
                val body = buildJsonObject {
                    put("query", query)
                    put("variables", variables)
                }.toString().toRequestBody("application/json".toMediaType())
                val res = app.post(ANILIST, headers, requestBody = body, timeout = TIMEOUT_S)
                if (res.code == 429) aniList.blockedUntil = System.currentTimeMillis() + BACKOFF_MS
                // Unlike tvMazeGet, non-200 answers collapse to null here, so callers only ever
                // receive a success body.
                if (res.code == 200) res.text else {
                    Log.w(TAG, "AniList answered ${res.code}")
                    null
                }
            }.onFailure { Log.w(TAG, "AniList failed: ${it.message}") }.getOrNull()
        }

    override suspend fun aniListSearch(query: String): List<AniListMedia>? {
        val body = aniListQuery(SEARCH_QUERY, buildJsonObject { put("s", query) })
            ?: return null
        return ScheduleParsers.aniListPage(body, nowMs(), zone())
    }

    override suspend fun aniListByIds(ids: List<Int>): List<AniListMedia>? {
        // An empty id list returns at once without spending a request under the AniList gate.
        if (ids.isEmpty()) return emptyList()
        val body = aniListQuery(
            IDS_QUERY,
            buildJsonObject {
                // The ids go as one JSON array variable; IDS_QUERY pages 50 results, so a list
                // longer than MAX_IDS_PER_QUERY cannot all come back in one answer.
                put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
            },
        ) ?: return null
        return ScheduleParsers.aniListPage(body, nowMs(), zone())
    }

    /**
     * Form-encodes the value, turning a space into '+' and '&' into %26, so the whole string stays
     * in one query parameter.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "WOLF.Schedule"
        private const val TVMAZE = "https://api.tvmaze.com"
        private const val ANILIST = "https://graphql.anilist.co"
        private const val TIMEOUT_S = 10L
        private const val TVMAZE_INTERVAL_MS = 550L
        private const val ANILIST_INTERVAL_MS = 2_100L
        // After a 429 the affected gate stays closed for one minute; the other host's gate is
        // untouched.
        private const val BACKOFF_MS = 60_000L
        private const val USER_AGENT = "WOLF-AnimeTV/2.1 (Android TV)"
        // Public and equal to perPage in IDS_QUERY.
        const val MAX_IDS_PER_QUERY = 50

        // Both queries share this selection, so aniListPage reads one response shape for search
        // and id lookups.
        private const val MEDIA_FIELDS =
            "id format status seasonYear startDate{year} " +
            "title{romaji english native} synonyms " +
            "nextAiringEpisode{airingAt episode}"

        // Search returns at most 10 anime and filters out adult entries, which the id query does
        // not.
        private const val SEARCH_QUERY =
            "query(\$s:String){Page(perPage:10){media(search:\$s,type:ANIME,isAdult:false){$MEDIA_FIELDS}}}"

        // fetches up to 50 ids in one request
        private const val IDS_QUERY =
            "query(\$ids:[Int]){Page(perPage:50){media(id_in:\$ids,type:ANIME){$MEDIA_FIELDS}}}"
    }
}
