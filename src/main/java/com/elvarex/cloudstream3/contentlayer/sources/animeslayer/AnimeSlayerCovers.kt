package com.elvarex.cloudstream3.contentlayer.sources.animeslayer

import com.elvarex.api.Log
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.normalize.TitleNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Fills AnimeSlayer posters from AniList.
//
// Every uncertain match draws nothing:
// - the search is restricted to type=ANIME and non-adult entries.
// - of the candidates left, exactly one distinct cover must remain.
// - the year is compared only when the item carries one.
//
// A request that fails or cannot be parsed counts as a failure and writes nothing;
// a real answer with nothing usable in it is recorded as a missing cover.
class AnimeSlayerCovers(
    private val post: suspend (String) -> String? = ::aniListPost,
    private val spacingMs: Long = SPACING_MS,
) {
    companion object {
        private const val TAG = "WOLF.AnimeSlayer"

        private const val ANILIST = "https://graphql.anilist.co"
        private const val USER_AGENT = "WOLF-AnimeTV/2.1 (Android TV)"
        private const val TIMEOUT_S = 10L

        const val PER_REQUEST = 10

        /** Pause between two AniList requests. */
        const val SPACING_MS = 2_500L

        /** Default number of titles handled by one fill. */
        const val PER_RUN = 300

        /** Consecutive failed requests after which the fill stops. */
        const val MAX_FAILURES = 2

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        private const val FIELDS =
            "format startDate{year} seasonYear title{romaji english} synonyms coverImage{large}"

        /**
         * One request answers for every title in the chunk by aliasing the search query,
         * instead of one request per title.
         */
        fun requestBody(titles: List<String>): String {
            // With two titles this gives "$s0:String,$s1:String" and aliases m0 and m1, which
            // parse reads back by index.
            val slots = titles.indices.joinToString(",") { "\$s$it:String" }
            val queries = titles.indices.joinToString(" ") {
                "m$it:Page(perPage:6){media(search:\$s$it,type:ANIME,isAdult:false){$FIELDS}}"
            }
            return buildJsonObject {
                put("query", "query($slots){$queries}")
                put("variables", buildJsonObject {
                    titles.forEachIndexed { i, t -> put("s$i", t) }
                })
            }.toString()
        }

        /**
         * A cover is the AniList object's poster, on https or nothing at all.
         * Returns null when the answer is not JSON or carries no data object.
         */
        fun parse(text: String, count: Int): List<List<Candidate>>? {
            val data = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?.get("data") as? JsonObject
                ?: return null
            return (0 until count).map { i ->
                val media = (data["m$i"] as? JsonObject)?.get("media") as? JsonArray ?: JsonArray(emptyList())
                media.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val title = o["title"] as? JsonObject
                    val names = listOfNotNull(title?.str("romaji"), title?.str("english")) +
                        ((o["synonyms"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty())
                    Candidate(
                        titles = names,
                        movie = o.str("format") == "MOVIE",
                        year = ((o["startDate"] as? JsonObject)?.get("year") as? JsonPrimitive)?.intOrNull
                            ?: (o["seasonYear"] as? JsonPrimitive)?.intOrNull,
                        cover = (o["coverImage"] as? JsonObject)?.str("large")?.takeIf { it.startsWith("https://") },
                    )
                }
            }
        }

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun key(title: String): String? =
            TitleNormalizer.romajiFold(TitleNormalizer.normalizeLatin(title))

        /**
         * The cover, or null when it is not certain.
         */
        fun match(item: AnimeSlayerParser.Item, candidates: List<Candidate>): String? {
            // A title whose key is null never matches.
            val wanted = key(item.title) ?: return null
            val wantMovie = item.form == AnimeSlayerParser.Form.MOVIE
            val hits = candidates.filter { c ->
                c.cover != null &&
                    c.movie == wantMovie &&
                    (item.year == null || c.year == item.year) &&
                    c.titles.any { key(it) == wanted }
            }
            // Several hits sharing one cover URL still count as one. Two different covers mean the
            // match is uncertain and give null.
            return hits.map { it.cover }.distinct().singleOrNull()
        }

        private suspend fun aniListPost(body: String): String? {
            val r = app.post(
                ANILIST,
                headers = mapOf("User-Agent" to USER_AGENT, "Accept" to "application/json"),
                requestBody = body.toRequestBody("application/json".toMediaType()),
                timeout = TIMEOUT_S,
            )
            // Any non-200 status returns null, which fill counts as a failure.
            if (r.code != 200) {
                Log.w(TAG, "AniList covers answered ${r.code}")
                return null
            }
            return r.text
        }
    }

    data class Candidate(
        val titles: List<String>,
        val movie: Boolean,
        val year: Int?,
        val cover: String?,
    )

    /**
     * Fills what is missing, within [limit] titles, and says how many it found.
     */
    suspend fun fill(index: AnimeSlayerIndex, limit: Int = PER_RUN, persist: (String) -> Unit): Int {
        val todo = index.needingCovers(limit)
        if (todo.isEmpty()) return 0
        var found = 0
        var asked = 0
        var failures = 0
        for (chunk in todo.chunked(PER_REQUEST)) {
            // There is no pause before the first request. With 300 titles that is 30 requests and
            // 29 pauses, about 72.5 seconds.
            if (asked > 0) delay(spacingMs)
            asked++
            val body = try {
                post(requestBody(chunk.map { it.title }))
            } catch (e: Throwable) {
                // Cancellation must propagate, or a cancelled coroutine would be counted as a
                // failed request and the loop would keep going.
                if (e is CancellationException) throw e
                null
            }
            val answers = body?.let { parse(it, chunk.size) }
            if (answers == null) {
                // Only consecutive failures count, since a parsed answer resets the counter.
                // Chunks handled before the break stay saved.
                if (++failures >= MAX_FAILURES) break
                continue
            }
            failures = 0
            chunk.forEachIndexed { i, item ->
                val cover = match(item, answers[i])
                if (cover != null) found++
                index.setCover(item.slug, cover)
            }
            // Saving after every chunk keeps earlier results when a later chunk breaks the loop or
            // is cancelled.
            persist(index.export())
        }
        Log.i(TAG, "Covers asked=$asked titles=${todo.size} found=$found failures=$failures")
        return found
    }
}
