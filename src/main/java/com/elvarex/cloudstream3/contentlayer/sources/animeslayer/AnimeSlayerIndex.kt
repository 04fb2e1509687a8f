package com.elvarex.cloudstream3.contentlayer.sources.animeslayer

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.catalog.SectionClassifier
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Title index built from the site's search results, gathered by walking a
 * fixed vocabulary of query tokens.
 *
 * Each refresh searches a batch of tokens starting at a saved cursor, merges
 * the results into the index and hands snapshots to the caller (`persist`), so
 * the walk continues across sessions instead of starting over. Snapshots are
 * read back with `restore`.
 */
class AnimeSlayerIndex(
    private val currentYear: () -> Int,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val spacingMs: Long = SPACING_MS,
    private val batchSize: Int = BATCH,
) {
    @Serializable
    internal data class Entry(
        val slug: String,
        val title: String,
        val form: String,
        val year: Int? = null,
        val poster: String? = null,
        val ongoing: Boolean? = null,
        val seenAt: Long = 0L,
        // Cached detail cover, kept by the walk while title/year/form stay the same.
        val cover: String? = null,
        val coverAt: Long = 0L,
    ) {
        fun item(): AnimeSlayerParser.Item? {
            // An unrecognised form name hides the entry from items, find, page and search without
            // deleting it.
            val itemForm = runCatching { AnimeSlayerParser.Form.valueOf(form) }.getOrNull() ?: return null
            // A fetched detail cover takes precedence over the search poster.
            return AnimeSlayerParser.Item(slug, title, itemForm, year, cover ?: poster, ongoing)
        }
    }

    @Serializable
    internal data class Stored(
        val version: Int = 1,
        val entries: List<Entry> = emptyList(),
        val cursor: Int = 0,
        val lastRunAt: Long = 0L,
        val passes: Int = 0,
    )

    data class Page(val items: List<AnimeSlayerParser.Item>, val hasNext: Boolean)

    // Snapshots with extra fields still load, and default values are left out of the output.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()
    // Volatile, because needsRefresh and catchingUp read these fields without the lock.
    @Volatile private var cursor = 0
    @Volatile private var lastRunAt = 0L
    /**
     * Last run stopped on `MAX_FAILURES` consecutive misses; `needsRefresh`
     * then waits `FAILURE_BACKOFF_MS` instead of the normal interval.
     */
    @Volatile private var lastRunFailed = false
    @Volatile private var passes = 0
    private val refreshMutex = Mutex()

    /** Mutation counter, bumped on every change to the index. */
    @Volatile
    var version = 0
        private set

    val size: Int get() = synchronized(lock) { entries.size }

    /** At least one full pass through the vocabulary still pending. */
    val catchingUp: Boolean get() = passes == 0

    /** True while a refresh owns the mutex. */
    val isRefreshing: Boolean get() = refreshMutex.isLocked

    /**
     * Merges a persisted snapshot into the index. Unreadable snapshots are
     * logged and ignored.
     */
    fun restore(text: String?) {
        if (text.isNullOrBlank()) return
        val stored = runCatching { json.decodeFromString(Stored.serializer(), text) }
            .onFailure { Log.w(TAG, "Restore failed: ${it.message}") }
            .getOrNull() ?: return
        synchronized(lock) {
            // Entries already in memory win over the snapshot's copies, and entries with an
            // unknown form are dropped. Cursor, lastRunAt and passes are taken from the snapshot
            // unconditionally.
            stored.entries.forEach { if (it.item() != null) entries.putIfAbsent(it.slug, it) }
            cursor = stored.cursor
            lastRunAt = stored.lastRunAt
            passes = stored.passes
            version++
        }
    }

    fun export(): String = synchronized(lock) {
        json.encodeToString(Stored.serializer(), Stored(entries = entries.values.toList(), cursor = cursor, lastRunAt = lastRunAt, passes = passes))
    }

    fun add(items: List<AnimeSlayerParser.Item>): Int {
        if (items.isEmpty()) return 0
        val nowMs = now()
        return synchronized(lock) {
            var added = 0
            for (item in items) {
                val current = entries[item.slug]
                // A change of title, year or form drops the cached cover; a
                // result with the same metadata keeps it. `poster`/`ongoing`
                // differences never wipe a cover.
                val sameMetadata = current != null && current.title == item.title &&
                    current.year == item.year && current.form == item.form.name
                // Re-seeing a slug refreshes seenAt, which keeps it away from eviction. Only slugs
                // new to the index count as added.
                entries[item.slug] = Entry(
                    item.slug, item.title, item.form.name, item.year, item.poster, item.ongoing,
                    seenAt = nowMs,
                    cover = if (sameMetadata) current.cover else null,
                    coverAt = if (sameMetadata) current.coverAt else 0L,
                ).also { if (current == null) added++ }
            }
            // Evict the entries seen longest ago once over the cap.
            if (entries.size > MAX_ENTRIES) {
                // The entries of one add call share one seenAt. sortedBy is stable, so ties fall
                // back to map order. For example, 5003 entries evict the 3 oldest.
                entries.values.sortedBy { it.seenAt }.take(entries.size - MAX_ENTRIES)
                    .forEach { entries.remove(it.slug) }
            }
            // Bumped on every non-empty call, even when nothing actually changed.
            version++
            added
        }
    }

    fun items(): List<AnimeSlayerParser.Item> = synchronized(lock) {
        entries.values.mapNotNull { it.item() }
    }

    fun find(slug: String): AnimeSlayerParser.Item? = synchronized(lock) { entries[slug]?.item() }

    /**
     * Up to `limit` entries without a fetched cover, newest year first
     * (undated ones last). The items are built without any cached cover.
     */
    fun needingCovers(limit: Int): List<AnimeSlayerParser.Item> = synchronized(lock) {
        // coverAt of 0 means no cover lookup has happened yet. setCover stamps coverAt even for a
        // null cover, so a lookup that found nothing is not repeated.
        entries.values.filter { it.coverAt == 0L }
            .sortedByDescending { it.year ?: 0 }
            .take(limit)
            .map { it.copy(cover = null).item() ?: return@map null }
            .filterNotNull()
    }

    /** Caches the detail cover for `slug` and bumps `version`. */
    fun setCover(slug: String, cover: String?) {
        synchronized(lock) {
            // An unknown slug is ignored, and version stays unchanged.
            val entry = entries[slug] ?: return
            entries[slug] = entry.copy(cover = cover, coverAt = now())
            version++
        }
    }

    /**
     * Lists the indexed items of the given forms, optionally of one year,
     * newest first, then by title. Returns an empty page past the end.
     */
    fun page(
        forms: Set<AnimeSlayerParser.Form>,
        year: Int?,
        page: Int,
        pageSize: Int = PAGE_SIZE,
    ): Page {
        val matching = items()
            .filter { it.form in forms && (year == null || it.year == year) }
            .sortedWith(compareByDescending<AnimeSlayerParser.Item> { it.year ?: 0 }.thenBy { it.title.lowercase() })
        // Pages below 1 are treated as page 1. With page 3 and size 40, items 80 to 119 are
        // returned.
        val from = (page.coerceAtLeast(1) - 1) * pageSize
        if (from >= matching.size) return Page(emptyList(), hasNext = false)
        val to = minOf(matching.size, from + pageSize)
        return Page(matching.subList(from, to), hasNext = to < matching.size)
    }

    /**
     * Searches the cached titles (folded) without touching the network.
     * Ranked exact > prefix > other matches, then shorter titles first.
     */
    fun search(query: String, limit: Int = SEARCH_LIMIT): List<AnimeSlayerParser.Item> {
        val q = SectionClassifier.fold(query).trim()
        // Folded queries shorter than two characters return nothing.
        if (q.length < 2) return emptyList()
        val words = q.split(' ').filter { it.isNotBlank() }
        return items().mapNotNull { item ->
            val folded = SectionClassifier.fold(item.title).trim()
            // Every query word must appear in the title, in any order.
            if (words.all(folded::contains)) {
                (if (folded == q) 0 else if (folded.startsWith(q)) 1 else 2) to item
            } else null
        }
            .sortedWith(compareBy({ it.first }, { it.second.title.length }))
            .take(limit)
            .map { it.second }
    }

    /** Distinct years present in the index, recency-first. */
    fun years(): List<Int> = items().mapNotNull { it.year }.distinct().sortedDescending()

    /** Diagnostic: counts by form plus cover coverage. */
    fun summary(): String = synchronized(lock) {
        val byForm = entries.values.groupingBy { it.form }.eachCount()
        "size=$size forms=$byForm covers=${entries.values.count { it.cover != null }}/${entries.values.count { it.coverAt != 0L }} passes=$passes"
    }

    /**
     * Whether a refresh should start now: on an empty index unless the last
     * run failed, otherwise once the interval for the current state (failed,
     * catching up, steady) has passed.
     */
    fun needsRefresh(): Boolean {
        val interval = when {
            lastRunFailed -> FAILURE_BACKOFF_MS
            catchingUp -> CATCH_UP_INTERVAL_MS
            else -> REFRESH_INTERVAL_MS
        }
        // lastRunFailed is not part of the snapshot, so after a restart an empty index refreshes
        // at once even if the previous run ended on failures.
        return (size == 0 && !lastRunFailed) || now() - lastRunAt >= interval
    }

    /**
     * Vocabulary in walk order: years (newest first), title words, then
     * single letters. Stable order = resumable cursor.
     */
    fun vocabulary(): List<String> = buildList {
        // Year tokens come first, so a new year shifts every later position by one.
        addAll((currentYear() downTo OLDEST_YEAR).map(Int::toString))
        addAll(WORDS)
        addAll(('a'..'z').map(Char::toString))
    }

    /**
     * Walks up to `batchSize` vocabulary tokens from the saved cursor.
     * `search` returns null on a miss; `persist` receives the full snapshot
     * every `PERSIST_EVERY` tokens and at the end. Returns `false` if another
     * refresh was already running.
     */
    suspend fun refresh(
        search: suspend (String) -> List<AnimeSlayerParser.Item>?,
        persist: (String) -> Unit,
    ): Boolean {
        // tryLock returns immediately instead of waiting. The early return sits outside try, so
        // unlock runs only after a successful lock.
        if (!refreshMutex.tryLock()) return false
        try {
            val vocabulary = vocabulary()
            // A restored cursor may not fit the current vocabulary, because its length grows by
            // one whenever currentYear() moves on. The modulo wraps it back in range: with 250
            // tokens, a cursor of 260 resumes at 10.
            var position = cursor % vocabulary.size
            if (position < 0) position += vocabulary.size
            val started = now()
            var asked = 0
            var added = 0
            var failures = 0
            // Stops after MAX_FAILURES consecutive misses.
            while (asked < batchSize && failures < MAX_FAILURES) {
                // A failing search counts as a miss; cancellation still propagates.
                val items = try {
                    search(vocabulary[position])
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                asked++
                if (items == null) failures++ else { failures = 0; added += add(items) }
                position++
                if (position >= vocabulary.size) { position = 0; passes++ }
                // Updated after every token, so an intermediate snapshot resumes at the next token
                // that has not been searched.
                cursor = position
                // With PERSIST_EVERY at 10, an 80-token batch writes 8 intermediate snapshots plus
                // the final one.
                if (asked % PERSIST_EVERY == 0) persist(export())
                // No wait after the last search of the batch.
                if (asked < batchSize) delay(spacingMs)
            }
            // Set on failed runs too, so the backoff is measured from the end of the run.
            lastRunAt = now()
            // Cleared by any batch that runs to batchSize, so one good run leaves the failure
            // backoff.
            lastRunFailed = failures >= MAX_FAILURES
            persist(export())
            Log.i(TAG, "Walk asked=$asked added=$added failures=$failures cursor=$cursor/${vocabulary.size} ms=${now() - started} ${summary()}")
            return true
        } finally {
            refreshMutex.unlock()
        }
    }

    companion object {
        private const val TAG = "WOLF.AnimeSlayer"

        /** Tokens searched per refresh. */
        const val BATCH = 80
        /** Delay between searches inside a batch. */
        const val SPACING_MS = 1_500L
        /** Storage ceiling; the entries seen longest ago are evicted first. */
        const val MAX_ENTRIES = 5000
        /** Consecutive misses that stop a batch. */
        const val MAX_FAILURES = 3
        /** Interval between refreshes until the first full pass is done. */
        const val CATCH_UP_INTERVAL_MS = 5 * 60 * 1000L
        /** Steady-state interval once the vocabulary has been fully walked. */
        const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L
        /** Wait after a run that stopped on `MAX_FAILURES`. */
        const val FAILURE_BACKOFF_MS = 30 * 60 * 1000L
        /** Searches between snapshot writes during a batch. */
        private const val PERSIST_EVERY = 10
        /** Oldest year token in the vocabulary. */
        private const val OLDEST_YEAR = 1980
        /** Default page size of `page`. */
        const val PAGE_SIZE = 40
        /** Default result cap of `search`. */
        const val SEARCH_LIMIT = 20
        // Title words walked after the years.
        val WORDS = listOf(
            "no", "ni", "wa", "wo", "to", "ga", "de", "ka", "shi", "kun", "san", "chan",
            "sama", "hen", "season", "movie", "film", "special", "ova", "the", "of",
            "ore", "kimi", "boku", "watashi", "sekai", "isekai", "tensei", "maou", "yuusha",
            "hero", "love", "girl", "boy", "dragon", "kaisen", "ken", "koi", "shin", "gakuen",
            "hime", "majo", "kami", "oni", "ai", "yume", "hoshi", "sora", "tokyo", "monogatari",
            "densetsu", "senki", "tantei", "ninja", "samurai", "mahou", "shoujo", "shounen",
            "sensei", "kanojo", "tonari", "seishun", "kyoukai", "tsuki", "hana", "yoru",
            "asa", "natsu", "fuyu", "haru", "aki", "umi", "yama", "machi", "mura", "ou",
            "oujo", "ouji", "kishi", "madou", "seiken", "game", "online", "world", "academy",
            "school", "club", "high", "battle", "war", "night", "dark", "black", "white",
            "red", "blue", "king", "queen", "princess", "prince", "demon", "devil", "angel",
            "god", "ghost", "monster", "robot", "gundam", "mecha", "space", "star", "sword",
            "magic", "witch", "slayer", "hunter", "detective", "idol", "music", "band",
            "sports", "soccer", "baseball", "volleyball", "basketball", "tennis", "boxing",
            "racing", "cooking", "life", "days", "story", "tale", "legend", "chronicle",
            "academia", "nichijou", "kaze", "hi", "mizu", "tsuchi", "ikusa",
            "jujutsu", "naruto", "one piece", "dragon ball", "pokemon", "digimon", "bleach",
            "gintama", "detective conan", "doraemon", "lupin", "evangelion", "fate",
            "precure", "yu gi oh",
        )
    }
}
