/*
 * Keeps two maps guarded by one lock: page keys to identity records (which show a title was
 * matched to, or that no match was found) and identity keys to next-episode records. The lookup
 * methods read only these maps. refresh first resolves identities for titles that need it, then
 * re-fetches due next-episode dates: AniList in batched chunks, TVmaze one show per task. It bumps
 * version when the visible upcoming episodes change. exportIfDirty and restore move both maps to
 * and from JSON, pruning on export, and restore never overwrites entries already in memory.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import java.time.Year
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The app's upcoming-episode memory.
 *
 * Remembers, per title, which show it was identified as, and the next
 * episode date of identified shows, fetched in batches.
 */
class ScheduleService(
    private val api: ScheduleApi,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val currentYear: () -> Int = { Year.now().value },
    private val maxConcurrent: Int = 2,
) {
    companion object {
        /**
         * restore discards any payload whose format differs from this value.
         */
        const val FORMAT = 1
        /** Next-episode dates older than this are re-fetched. */
        const val SHOW_TTL_MS = 8 * 60 * 60_000L
        /** Next-episode dates older than this are ignored entirely. */
        const val SHOW_MAX_AGE_MS = 72 * 60 * 60_000L
        /** Unmatched identities are rechecked after this long. */
        const val NO_MATCH_TTL_MS = 72 * 60 * 60_000L
        /** Show records older than this are pruned at export. */
        private const val SHOW_KEEP_MS = 30 * 86_400_000L
        /** Unmatched identities older than this are pruned at export. */
        private const val NO_MATCH_KEEP_MS = 30 * 86_400_000L
        /** At most this many title queries per title. */
        private const val MAX_QUERIES = 2
        /**
         * resolve keeps only the last four distinct evidence signatures in a record's tried list.
         */
        private const val MAX_SIGNATURES = 4
        /**
         * Export writes at most this many page entries, newest checkedAtMs first.
         */
        private const val MAX_IDENTITIES = 2000
        /**
         * refresh handles at most this many distinct eligible titles per call; the rest are
         * neither resolved nor fetched in that call.
         */
        const val MAX_TITLES = 40
        /** Tolerated clock skew for timestamps in the future. */
        private const val CLOCK_SKEW_MS = 10 * 60_000L
        private const val TAG = "WOLF.Schedule"
    }

    // Guards identities, shows and dirty; inFlight uses its own monitor, and no network call runs
    // while this lock is held.
    private val lock = Any()
    // Keyed by page; after store, every page of one title points at the same record instance.
    private val identities = HashMap<String, IdentityRecord>()
    // Keyed by identity key, so titles that resolve to the same show share one record.
    private val shows = HashMap<String, ShowRecord>()
    // Set by store and putShow, cleared by exportIfDirty and clear.
    private var dirty = false
    // One deferred per fetch key while that fetch runs; see once.
    private val inFlight = HashMap<String, CompletableDeferred<Unit>>()

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /** Bumped whenever a refresh changed the upcoming episodes. */
    private val _version = MutableStateFlow(0)
    // Consumers can collect this to learn when upcoming results may have changed without polling.
    val version: StateFlow<Int> = _version.asStateFlow()

    // region lookups (never hit the network)

    fun identity(title: ScheduleTitle): ScheduleIdentity? {
        // The pages that have records must agree on exactly one identity key: pages mapping to
        // anilist:X and anilist:X yield X, but X and Y yield null. An agreed identity is still
        // rejected on a country or kind conflict.
        if (!title.eligible) return null
        val found = synchronized(lock) {
            title.pages.mapNotNull { identities[it]?.identity }.distinctBy { it.key }
        }
        val identity = found.singleOrNull() ?: return null
        if (ScheduleMatcher.countryConflict(title, identity)) return null
        if (kindConflict(title, identity)) return null
        return identity
    }

    fun upcoming(title: ScheduleTitle): UpcomingEpisode? {
        val identity = identity(title) ?: return null
        val record = synchronized(lock) { shows[identity.key] } ?: return null
        val now = nowMs()
        // A record more than 72 hours old is hidden, even though refresh already re-fetches after
        // 8 hours.
        if (!within(now, record.fetchedAtMs, SHOW_MAX_AGE_MS)) return null
        val episode = record.next ?: return null
        return if (episode.expired(now, zone())) null else episode
    }

    /** The soonest expiry among a set of titles. */
    fun nextExpiryMs(titles: List<ScheduleTitle>): Long? =
        titles.mapNotNull { title -> upcoming(title)?.expiresAtMs(zone()) }.minOrNull()

    // Anime must match AniList; everything else must not.
    private fun kindConflict(title: ScheduleTitle, identity: ScheduleIdentity): Boolean =
        (title.kind == MediaKind.Anime) != (identity.source == ScheduleSource.ANILIST)

    // endregion

    // region refresh (the only place that goes to the network)

    /**
     * Resolve identities for titles that need them and refresh due
     * next-episode dates. Returns whether anything changed.
     */
    suspend fun refresh(titles: List<ScheduleTitle>, reason: String): Boolean {
        val started = nowMs()
        // Deduplicates by key before take, so 40 distinct titles are kept.
        val eligible = titles.filter { it.eligible }.distinctBy { it.key }.take(MAX_TITLES)
        if (eligible.isEmpty()) return false
        // Snapshot compared with the list taken after both fetch phases to decide whether anything
        // changed.
        val before = eligible.map { upcoming(it) }

        // One semaphore serves both the resolve phase and the TVmaze phase, capping concurrent
        // network tasks at maxConcurrent.
        val gate = Semaphore(maxConcurrent)
        // coroutineScope waits for every resolve, so the identities computed below see the new
        // records.
        coroutineScope {
            eligible.filter { needsResolve(it) }.forEach { launch { gate.withPermit { resolve(it) } } }
        }

        // AniList in chunks of 50, TVmaze one show at a time.
        val identities = eligible.mapNotNull { identity(it) }.distinctBy { it.key }
        // Only identities with no show record, a stale record or an expired next episode are
        // fetched.
        val due = identities.filter { showDue(it) }
        // AniList chunks run one after another outside the semaphore. The once key lists every
        // identity key in the chunk, so a concurrent refresh with the same chunk waits instead of
        // fetching again.
        due.filter { it.source == ScheduleSource.ANILIST }.chunked(HttpScheduleApi.MAX_IDS_PER_QUERY).forEach { chunk ->
            once("anilist:" + chunk.joinToString(",") { it.key }) { fetchAniList(chunk) }
        }
        // A second scope, so all TVmaze fetches finish before the after snapshot.
        coroutineScope {
            due.filter { it.source == ScheduleSource.TVMAZE }
                .forEach { launch { gate.withPermit { fetchTvMaze(it) } } }
        }

        val after = eligible.map { upcoming(it) }
        // Element-wise equals over the two lists: an episode that appeared, vanished or changed
        // makes this true.
        val changed = before != after
        if (changed) _version.value += 1
        Log.i(
            TAG,
            "Refresh reason=$reason titles=${eligible.size} identities=${eligible.count { identity(it) != null }}" +
                " upcoming=${after.count { it != null }} fetched=${due.size}" +
                " changed=$changed ms=${nowMs() - started}",
        )
        return changed
    }

    /** Coalesce identical in-flight fetches. */
    internal suspend fun once(key: String, block: suspend () -> Unit) {
        // The first caller for a key installs a deferred and becomes owner; later callers get the
        // existing one and only wait.
        val (deferred, owner) = synchronized(inFlight) {
            inFlight[key]?.let { it to false } ?: CompletableDeferred<Unit>().also { inFlight[key] = it } to true
        }
        if (!owner) {
            deferred.await()
            return
        }
        // The finally block removes the key before completing, so a caller arriving afterwards
        // starts a fresh fetch. Waiters resume even if block throws, but they do not receive its
        // exception.
        try {
            block()
        } finally {
            synchronized(inFlight) { inFlight.remove(key) }
            deferred.complete(Unit)
        }
    }

    // Anime counts as stated only with an AniList id, everything else only with an IMDb id.
    internal fun hasStatedId(t: ScheduleTitle): Boolean =
        if (t.kind == com.elvarex.cloudstream3.contentlayer.MediaKind.Anime) {
            t.anilistId != null
        } else {
            t.imdbId != null
        }

    /** Whether a title should be (re)resolved. */
    internal fun needsResolve(t: ScheduleTitle): Boolean {
        val records = synchronized(lock) { t.pages.mapNotNull { identities[it] } }
        val known = records.mapNotNull { it.identity }.distinctBy { it.key }
        // Pages disagreeing on the identity always trigger a re-resolve.
        if (known.size > 1) return true
        if (known.size == 1) {
            // Other pages of the same title adopt a known identity;
            // stated-id titles holding a title-only identity try once
            // per evidence change.
            if (records.size < t.pages.size) store(t, records.first { it.identity != null })
            if (hasStatedId(t) && known.single().via == MatchEvidence.TITLE) {
                // Retries only if no page has tried the current evidence signature yet.
                return records.none { t.evidenceSignature in it.tried }
            }
            return false
        }
        // A title with no records at all is always resolved.
        val record = records.maxByOrNull { it.checkedAtMs } ?: return true
        // Unmatched titles are retried when their evidence changed or the latest check is over 72
        // hours old. With the same signature checked 10 hours ago, this returns false.
        return t.evidenceSignature !in record.tried || !within(nowMs(), record.checkedAtMs, NO_MATCH_TTL_MS)
    }

    private fun store(t: ScheduleTitle, record: IdentityRecord) {
        synchronized(lock) {
            t.pages.forEach { identities[it] = record }
            dirty = true
        }
    }

    internal suspend fun resolve(t: ScheduleTitle) {
        // A stated AniList id matches without a network call. Otherwise an IMDb lookup is tried
        // first, and a null from it (failure or not listed) falls back to the TVmaze title search.
        // A final null means an endpoint failed, and the existing records stay untouched.
        val decision: MatchDecision = when {
            t.kind == com.elvarex.cloudstream3.contentlayer.MediaKind.Anime && t.anilistId != null ->
                MatchDecision.Matched(
                    ScheduleIdentity(
                        source = ScheduleSource.ANILIST,
                        showId = t.anilistId,
                        name = t.titles.firstOrNull().orEmpty(),
                        via = MatchEvidence.ANILIST_ID,
                    )
                )
            t.kind == com.elvarex.cloudstream3.contentlayer.MediaKind.Anime -> aniListByTitle(t)
            else -> {
                t.imdbId?.let { tvMazeByImdb(t, it) } ?: tvMazeByTitle(t)
            }
        } ?: return // endpoint failure: store nothing

        val existing = synchronized(lock) { t.pages.mapNotNull { identities[it] } }
        val knownIdentity = existing.firstNotNullOfOrNull { it.identity }
        // The merged list is trimmed from the front: [a,b,c,d] plus e gives [b,c,d,e].
        val tried = (existing.flatMap { it.tried } + t.evidenceSignature).distinct().takeLast(MAX_SIGNATURES)
        val now = nowMs()
        val record = when (decision) {
            is MatchDecision.Matched -> {
                // Never replace a stronger identification with a weaker
                // one; refresh the evidence signature instead.
                val known = knownIdentity
                // An existing identity of a different show wins only with strictly greater
                // evidence strength. A tie or the same key takes the new match.
                if (known != null && known.key != decision.identity.key &&
                    known.via.strength > decision.identity.via.strength
                ) {
                    IdentityRecord(known, tried, now, "kept ${known.key}")
                } else {
                    IdentityRecord(decision.identity, tried, now, "matched ${decision.identity.via}")
                }
            }
            is MatchDecision.NoMatch ->
                // Keep whatever identity was known before.
                IdentityRecord(
                    identity = knownIdentity,
                    tried = tried,
                    checkedAtMs = now,
                    outcome = "none: ${decision.reason}",
                )
            is MatchDecision.Ambiguous ->
                // Keep a known identity only if it rests on stronger
                // evidence than the title.
                IdentityRecord(
                    identity = knownIdentity?.takeIf { it.via.strength > MatchEvidence.TITLE.strength },
                    tried = tried,
                    checkedAtMs = now,
                    outcome = "ambiguous: ${decision.reason}",
                )
        }
        // Writes the new record to every page of the title, including pages that had none.
        store(t, record)
        Log.i(
            TAG,
            "Identity '${t.titles.firstOrNull()}' year=${t.year} kind=${t.kind}" +
                " -> ${record.identity?.key ?: "-"} (${record.outcome})",
        )
    }

    private suspend fun tvMazeByImdb(t: ScheduleTitle, imdb: String): MatchDecision? {
        // A null result is an endpoint failure.
        val result = api.tvMazeByImdb(imdb) ?: return null
        val show = when (result) {
            is Lookup.NotFound -> {
                Log.i(TAG, "TVmaze lists no show for $imdb")
                // Returning null here lets resolve fall back to the title search.
                return null
            }
            is Lookup.Found -> result.value
        }
        val identity = ScheduleIdentity(
            source = ScheduleSource.TVMAZE,
            showId = show.id,
            name = show.name,
            via = MatchEvidence.IMDB_ID,
            country = show.country,
        )
        // A listed show from a conflicting country becomes NoMatch rather than a match.
        return if (ScheduleMatcher.countryConflict(t, identity)) {
            MatchDecision.NoMatch("IMDb $imdb is a ${show.country} show")
        } else {
            MatchDecision.Matched(identity)
        }
    }

    private suspend fun tvMazeByTitle(t: ScheduleTitle): MatchDecision? {
        if (!ScheduleMatcher.titleMatchable(t)) return MatchDecision.NoMatch("no Latin title with a year")
        // The return inside flatMap leaves the whole function, so one failed query aborts with
        // null and resolve stores nothing.
        val candidates = ScheduleMatcher.latinTitles(t.titles).take(MAX_QUERIES).flatMap { query ->
            api.tvMazeSearch(query) ?: return null
        }
        return ScheduleMatcher.matchTvMaze(t, candidates, currentYear())
    }

    private suspend fun aniListByTitle(t: ScheduleTitle): MatchDecision? {
        if (!ScheduleMatcher.titleMatchable(t)) return MatchDecision.NoMatch("no Latin title with a year")
        val candidates = ScheduleMatcher.latinTitles(t.titles).take(MAX_QUERIES).flatMap { query ->
            api.aniListSearch(query) ?: return null
        }
        val decision = ScheduleMatcher.matchAniList(t, candidates)
        // Stores the show record now with a current timestamp, so showDue treats it as fresh and
        // refresh skips fetching it again.
        if (decision is MatchDecision.Matched) {
            // The search result already carries the next episode.
            candidates.find { it.id == decision.identity.showId }
                ?.let { putShow(decision.identity.key, ShowRecord(it.next, nowMs())) }
        }
        return decision
    }

    private fun showDue(identity: ScheduleIdentity): Boolean {
        val record = synchronized(lock) { shows[identity.key] } ?: return true
        val now = nowMs()
        // A fresh record with no next episode is not due; null next does not count as expired.
        return !(within(now, record.fetchedAtMs, SHOW_TTL_MS) &&
            record.next?.expired(now, zone()) != true)
    }

    private fun putShow(key: String, record: ShowRecord) {
        synchronized(lock) {
            shows[key] = record
            dirty = true
        }
    }

    internal suspend fun fetchTvMaze(identity: ScheduleIdentity) {
        // Null means failure, so the old record is kept.
        val result = api.tvMazeNext(identity.showId) ?: return
        when (result) {
            is Lookup.NotFound -> putShow(identity.key, ShowRecord(next = null, fetchedAtMs = nowMs()))
            is Lookup.Found -> putShow(
                identity.key,
                ShowRecord(next = result.value, fetchedAtMs = nowMs()),
            )
        }
    }

    private suspend fun fetchAniList(chunk: List<ScheduleIdentity>) {
        val found = api.aniListByIds(chunk.map { it.showId }) ?: return
        val byId = found.associateBy { it.id }
        val now = nowMs()
        // Ids missing from the response are stored with no next episode, and all share one
        // timestamp.
        chunk.forEach { putShow(it.key, ShowRecord(next = byId[it.showId]?.next, fetchedAtMs = now)) }
    }

    // endregion

    // region persistence

    /** Export the cache when changed. */
    fun exportIfDirty(): String? {
        synchronized(lock) {
            if (!dirty) return null
            // Cleared before building the payload; pruning applies only to the output, never to
            // the in-memory maps.
            dirty = false
            val now = nowMs()
            // Matched identities are kept at any age. Unmatched ones are kept only for 30 days,
            // then everything is capped at 2000 by recency.
            val keptIdentities = identities.filterValues { record ->
                record.identity != null || now - record.checkedAtMs < NO_MATCH_KEEP_MS
            }.entries.sortedByDescending { it.value.checkedAtMs }.take(MAX_IDENTITIES)
                .associate { it.key to it.value }
            val referenced = keptIdentities.values.mapNotNull { it.identity?.key }.toSet()
            // A show survives only while some kept identity points at it and its fetch is under 30
            // days old.
            val keptShows = shows.filter { (key, record) ->
                referenced.contains(key) && now - record.fetchedAtMs < SHOW_KEEP_MS
            }
            return json.encodeToString(
                Stored(format = FORMAT, identities = keptIdentities, shows = keptShows)
            )
        }
    }

    fun restore(serialized: String?) {
        if (serialized.isNullOrBlank()) return
        // An unreadable payload is logged and ignored, leaving memory as it was.
        val stored = runCatching { json.decodeFromString<Stored>(serialized) }
            .onFailure { Log.w(TAG, "Stored schedule unreadable: ${it.message}") }
            .getOrNull() ?: return
        if (stored.format != FORMAT) return
        synchronized(lock) {
            // putIfAbsent lets entries already in memory win over stored ones, and restoring does
            // not set dirty.
            stored.identities.forEach { (key, record) -> identities.putIfAbsent(key, record) }
            stored.shows.forEach { (key, record) -> shows.putIfAbsent(key, record) }
        }
    }

    fun clear() {
        synchronized(lock) {
            identities.clear()
            shows.clear()
            // Resetting dirty means the next export returns null until new data is stored.
            dirty = false
        }
    }

    // endregion

    private fun within(now: Long, atMs: Long, maxAgeMs: Long): Boolean {
        val age = now - atMs
        // Allows ages down to minus ten minutes. A timestamp five minutes in the future gives age
        // −300000, which is accepted.
        return age in -CLOCK_SKEW_MS..maxAgeMs
    }

    // A null identity records a lookup that found no show, while tried and checkedAtMs still drive
    // retries.
    @Serializable
    data class IdentityRecord(
        val identity: ScheduleIdentity? = null,
        val tried: List<String> = emptyList(),
        val checkedAtMs: Long = 0L,
        val outcome: String = "",
    )

    // next is null when the source listed no upcoming episode.
    @Serializable
    data class ShowRecord(
        val next: UpcomingEpisode? = null,
        val fetchedAtMs: Long = 0L,
    )

    // Defaults let payloads with missing fields still decode.
    @Serializable
    data class Stored(
        val format: Int = FORMAT,
        val identities: Map<String, IdentityRecord> = emptyMap(),
        val shows: Map<String, ShowRecord> = emptyMap(),
    )
}
