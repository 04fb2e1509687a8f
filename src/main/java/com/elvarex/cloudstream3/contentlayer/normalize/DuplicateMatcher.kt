/*
 * Collapses search hits from several providers into merge groups and builds one unified library
 * entry per group. group() runs a fixed pipeline. numberedSeasonPages renames bare-numbered
 * general series pages into seasons. correctSeasonPages turns movie hits into series only if they
 * then join a season family. groupHits does union-find clustering over blocking keys, and
 * isDuplicate checks each candidate pair. joinSeasonFamilies then merges per-season groups.
 * toUnifiedContent picks identity titles, ids, year, refs and a hashed id from one group. All
 * working state is local to each call; the object holds only regexes, so calls are independent.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import java.util.Locale

/**
 * Duplicate detection and merging of multi-provider search hits into one
 * library entry. Explicit IDs win; else title + year conservatively.
 */
object DuplicateMatcher {

    /** A group of hits collapsed into one content object. */
    data class MergeGroup(val hits: List<ProviderSearchHit>, val seasonFamily: Boolean = false)

    /** Group hits by strong evidence and return merged content objects. */
    fun group(hits: List<ProviderSearchHit>): List<MergeGroup> {
        /**
         * The order matters: numbering runs first so renamed pages already carry a season and an `
         * sN` key when correctSeasonPages looks for same-site series and season families.
         */
        return groupHits(correctSeasonPages(numberedSeasonPages(hits)))
    }

    /** Title ending with a bare number: `<base> N[ dub]` (N up to two digits). */
    private val bareNumber = Regex("""^(.*\S) (\d{1,2})( dub)?$""")

    /**
     * Returns (scheme, base, number), or null when the title is missing, does not end in a bare
     * number, or the base is too short. For "lat" the base also loses whole-word "and". For
     * example, "one and two 3 dub" gives ("lat", "one two", 3), and "ab 2" gives null.
     */
    private fun bareTriple(scheme: String, title: String?): Triple<String, String, Int>? {
        val m = bareNumber.matchEntire(title ?: return null) ?: return null
        val base = if (scheme == "lat") matchKey(m.groupValues[1]) ?: return null else m.groupValues[1]
        if (base.count { it.isLetter() } < 3) return null // too few letters to stand as a base title
        return Triple(scheme, base, m.groupValues[2].toInt())
    }

    /**
     * Turns season-less series pages on general archives whose titles end in
     * a bare number into numbered season pages, but only when a series hit
     * with an explicit season >= 2 shares their base title. Season 1 drops
     * the trailing number; later seasons get the ` sN` token.
     */
    fun numberedSeasonPages(hits: List<ProviderSearchHit>): List<ProviderSearchHit> {
        // index points back into hits; keys holds "scheme|base" strings that are compared against
        // the explicit-season base keys.
        data class Numbered(val index: Int, val keys: Set<String>, val number: Int)

        // Keys are "scheme|base"; every title scheme must agree on one number.
        val numbered = hits.mapIndexedNotNull { i, h ->
            if (h.mediaKind != MediaKind.TvSeries || h.season != null ||
                !SourceProfiles.isGeneral(h.providerId)
            ) return@mapIndexedNotNull null
            /**
             * English and romaji share the "lat" scheme, so equal bases from both collapse into
             * one key in the set.
             */
            val triples = listOf("lat" to h.titles.english, "lat" to h.titles.romaji, "ar" to h.titles.arabic)
                .mapNotNull { (scheme, title) -> bareTriple(scheme, title) }
            /**
             * Titles that disagree (English "x 2", Arabic "y 3") give two distinct numbers and are
             * skipped. So is a hit with no numbered title, and so is number 0.
             */
            val number = triples.map { it.third }.distinct().singleOrNull()?.takeIf { it >= 1 }
                ?: return@mapIndexedNotNull null
            Numbered(i, triples.mapTo(HashSet()) { "${it.first}|${it.second}" }, number)
        }
        // Each early return hands back the same list unchanged, so callers can rely on input order
        // when nothing qualifies.
        if (numbered.isEmpty()) return hits
        // Base titles of series hits that carry an explicit season >= 2.
        val explicitBases = hits.filter {
            it.mediaKind == MediaKind.TvSeries && (it.season ?: 0) >= 2
        }.flatMapTo(HashSet()) { hitBaseKeys(it) }
        if (explicitBases.isEmpty()) return hits

        // A numbered page is rewritten only when at least one of its base keys belongs to an
        // explicit season-2-or-later series.
        val renderedByIndex = numbered.filter { it.keys.any(explicitBases::contains) }
            .associateBy { it.index }
        if (renderedByIndex.isEmpty()) return hits
        return hits.mapIndexed { i, hit ->
            val numbered = renderedByIndex[i] ?: return@mapIndexed hit
            val number = numbered.number
            // Example for number 3: "name 3 dub" becomes "name s3 dub" with season 3. For number
            // 1: "name 1" becomes "name" and the trailing " 1" leaves the display title.
            hit.copy(
                titles = hit.titles.copy(
                    english = rekeyNumbered(number, hit.titles.english),
                    romaji = rekeyNumbered(number, hit.titles.romaji),
                    arabic = rekeyNumbered(number, hit.titles.arabic),
                    display = if (number == 1) hit.titles.display.replace(trailingOne, "") else hit.titles.display,
                ),
                season = number,
            )
        }
    }

    /** `Name 3[ dub]` → `Name s3[ dub]`; `Name 1` → `Name`. */
    private fun rekeyNumbered(number: Int, title: String?): String? {
        // Titles without a trailing bare number pass through untouched.
        val m = title?.let(bareNumber::matchEntire) ?: return title
        // A title whose own number differs from the agreed one is left as is; this can happen when
        // bareTriple rejected that title for having too few letters.
        if (m.groupValues[2].toInt() != number) return title
        // Season 1 gets no token, so its key equals the base title that unseasoned season-one hits
        // already use.
        val season = if (number >= 2) " s$number" else ""
        return m.groupValues[1] + season + m.groupValues[3]
    }

    /** Trailing ` 1` removed from the display title of a season-one page. */
    private val trailingOne = Regex("""\s+1$""")

    /** Season token ` sN` at the end of a key, optionally before ` dub`. */
    private val seasonToken = Regex(""" s\d+(?= dub$|$)""")

    /**
     * Turns movie hits that are really later season pages (season word,
     * season >= 2, on sites that file season pages as movies) into series
     * hits. A page converts only when no unseasoned movie shares its base
     * title, the same site has a series with that base title that is not
     * newer, and the converted page then lands in a season family.
     */
    fun correctSeasonPages(hits: List<ProviderSearchHit>): List<ProviderSearchHit> {
        // A conversion needs a same-site series, so with no series hits nothing can change.
        val series = hits.filter { it.mediaKind == MediaKind.TvSeries }
        if (series.isEmpty()) return hits
        // Base keys of unseasoned movies; a shared key marks the page as a real movie title rather
        // than a season page.
        val realMovieBases = hits.filter { it.mediaKind == MediaKind.Movie && it.season == null }
            .flatMapTo(HashSet()) { hitBaseKeys(it) }
        // Builds (original index, converted copy) pairs; the originals are not touched yet.
        val conversions = hits.indices.mapNotNull { i ->
            val hit = hits[i]
            val season = hit.season ?: return@mapNotNull null
            if (hit.mediaKind != MediaKind.Movie || !hit.seasonWord || season < 2 ||
                !SourceProfiles.filesSeasonPagesAsMovies(hit.providerId)
            ) return@mapNotNull null
            val keys = hitBaseKeys(hit)
            if (keys.isEmpty()) return@mapNotNull null
            // A real movie under the same title keeps the page a movie.
            if (keys.any(realMovieBases::contains)) return@mapNotNull null
            // Same-provider series hits sharing at least one base key with the page.
            val sameSite = series.filter {
                it.providerId == hit.providerId && hitBaseKeys(it).any(keys::contains)
            }
            if (sameSite.isEmpty()) return@mapNotNull null
            val year = hit.year
            // Compares against the earliest known series year. With the series at 2018, a page
            // dated 2016 stays a movie and a 2020 page proceeds. Unknown years never block.
            val earliest = sameSite.mapNotNull { it.year }.minOrNull()
            if (year != null && earliest != null && year < earliest) return@mapNotNull null
            // The converted copy gets both the series kind and the matching type label, so label
            // checks in evidenceCompatible and FilmIdentity treat it as a series.
            i to hit.copy(mediaKind = MediaKind.TvSeries, mediaTypeLabel = "TvSeries")
        }
        if (conversions.isEmpty()) return hits
        // Trial grouping of the series hits plus the converted copies only, used to see whether
        // each copy would join a season family.
        val groups = groupHits(series + conversions.map { it.second })
        // Identity comparison (===) ties each confirmation to that exact converted copy, not to an
        // equal-looking hit.
        val confirmed = conversions.filter { (_, converted) ->
            groups.any { it.seasonFamily && it.hits.any { hit -> hit === converted } }
        }
        if (confirmed.isEmpty()) return hits
        val changedSet = confirmed.mapTo(HashSet()) { it.first }
        // Unchanged hits keep their relative order and confirmed conversions move to the end.
        // groupHits orders groups by lowest index, so this affects group order.
        return hits.filterIndexed { i, _ -> i !in changedSet } + confirmed.map { it.second }
    }

    /**
     * Drops filed season pages (see [isFiledSeasonPage]) unless an
     * unseasoned movie hit shares their base title.
     */
    fun withoutFiledSeasonPages(hits: List<ProviderSearchHit>): List<ProviderSearchHit> {
        // Candidates are movie hits that isFiledSeasonPage accepts; everything else is always
        // kept.
        val misfiled = hits.filter { isFiledSeasonPage(it) }
        if (misfiled.isEmpty()) return hits
        // A movie with the same base title keeps the page.
        val realMovieBases = hits.filter { it.mediaKind == MediaKind.Movie && it.season == null }
            .flatMapTo(HashSet()) { hitBaseKeys(it) }
        val corrections = misfiled.filter { hit ->
            hitBaseKeys(hit).none(realMovieBases::contains)
        }
        if (corrections.isEmpty()) return hits
        // Removal is by identity, so an equal but distinct hit object is not dropped with its
        // twin.
        return hits.filterNot { hit -> corrections.any { it === hit } }
    }

    /**
     * A movie hit that is really a later season page: season word, season
     * >= 2 on a site that files season pages as movies, and both the Arabic
     * season of the original title and the URL name that same season.
     */
    fun isFiledSeasonPage(hit: ProviderSearchHit): Boolean {
        if (hit.mediaKind != MediaKind.Movie || !hit.seasonWord) return false
        val season = hit.season?.takeIf { it >= 2 } ?: return false
        // hitBaseKeys is empty only when the hit has no non-blank English, romaji or Arabic title.
        if (!SourceProfiles.filesSeasonPagesAsMovies(hit.providerId) || hitBaseKeys(hit).isEmpty()) return false
        val original = hit.titles.original ?: return false
        // The page qualifies only when three sources agree on one season: the Arabic season in the
        // original title, the URL season and hit.season.
        val fromArabic = SiteTitleCleaner.arabicSeason(original) ?: return false
        return fromArabic == season && SiteTitleCleaner.seasonFromUrl(hit.url) == season
    }

    /**
     * Union-find over blocking-key candidates. A cluster keeps a year span of
     * at most one and never joins two different pages of the same general or
     * catalog site.
     */
    private fun groupHits(hits: List<ProviderSearchHit>): List<MergeGroup> {
        if (hits.isEmpty()) return emptyList()
        // parent, minYear, maxYear and members are indexed by hit, but only root entries stay
        // current. Int.MAX_VALUE and Int.MIN_VALUE stand for "no year seen".
        val parent = IntArray(hits.size) { it }
        val minYear = IntArray(hits.size) { hits[it].year ?: Int.MAX_VALUE }
        val maxYear = IntArray(hits.size) { hits[it].year ?: Int.MIN_VALUE }
        val members = Array(hits.size) { mutableListOf(it) }

        // Path halving: each step repoints a node at its grandparent, which shortens later
        // lookups.
        fun find(x: Int): Int {
            var i = x
            while (parent[i] != i) {
                parent[i] = parent[parent[i]]
                i = parent[i]
            }
            return i
        }

        // True when some hit of cluster A on a general or catalog site has a same-site hit in
        // cluster B under a different URL. For catalog sites that alone conflicts. For general
        // sites it conflicts only when their title keys do not match.
        fun sameSiteConflict(rootA: Int, rootB: Int): Boolean = members[rootA].any { x ->
            val hit = hits[x]
            val general = SourceProfiles.isGeneral(hit.providerId)
            val catalog = SourceProfiles.isCatalogEvidence(hit.providerId)
            if (!general && !catalog) return@any false
            members[rootB].any { y ->
                val other = hits[y]
                other.providerId == hit.providerId && other.url != hit.url &&
                    (catalog || !keysMatch(hit.titles, other.titles))
            }
        }

        fun union(x: Int, y: Int) {
            val rootA = find(x)
            val rootB = find(y)
            if (rootA == rootB) return
            // lo stays Int.MAX_VALUE only when neither cluster has any year; then the merge skips
            // the span check. Otherwise, clusters spanning 2019 and 2020–2021 give a span of 2 and
            // are refused.
            val lo = minOf(minYear[rootA], minYear[rootB])
            val hi = maxOf(maxYear[rootA], maxYear[rootB])
            if ((lo == Int.MAX_VALUE || hi - lo <= 1) && !sameSiteConflict(rootA, rootB)) {
                // rootB's stale members list is left in place; only root entries are read
                // afterwards.
                parent[rootB] = rootA
                minYear[rootA] = lo
                maxYear[rootA] = hi
                members[rootA].addAll(members[rootB])
            }
        }

        // Maps each blocking key to the indices of hits that produce it. LinkedHashMap keeps
        // first-seen order, so equal-size blocks keep that order under the stable sort.
        val blocks = LinkedHashMap<String, MutableList<Int>>()
        hits.forEachIndexed { i, hit ->
            for (key in blockingKeys(hit)) blocks.getOrPut(key) { ArrayList() }.add(i)
        }
        // Smaller blocks first.
        for (block in blocks.entries.sortedBy { it.value.size }.map { it.value }) {
            // A one-hit block has no pair to test.
            if (block.size < 2) continue
            for (i in block.indices) {
                for (j in i + 1 until block.size) {
                    val x = block[i]
                    val y = block[j]
                    // isDuplicate judges the two hits alone; union then applies the cluster-wide
                    // year and same-site rules and may still refuse.
                    if (find(x) != find(y) && isDuplicate(hits[x], hits[y])) union(x, y)
                }
            }
        }
        // groupBy keeps first-seen root order, so groups are ordered by their lowest hit index.
        val groups = hits.indices.groupBy { find(it) }.values.map { indices ->
            MergeGroup(indices.map { hits[it] })
        }
        return joinSeasonFamilies(groups)
    }

    /**
     * Joins groups made only of general-archive series that share a base
     * title into one season family, when each group holds one distinct
     * season and at least one of them is season >= 2.
     */
    private fun joinSeasonFamilies(groups: List<MergeGroup>): List<MergeGroup> {
        // Only groups made entirely of general-archive series can join a family.
        val candidates = groups.indices.filter { i ->
            groups[i].hits.all { it.mediaKind == MediaKind.TvSeries && SourceProfiles.isGeneral(it.providerId) }
        }
        if (candidates.size < 2) return groups
        val parent = IntArray(groups.size) { it }

        fun find(x: Int): Int {
            var i = x
            while (parent[i] != i) {
                parent[i] = parent[parent[i]]
                i = parent[i]
            }
            return i
        }

        // The first candidate to show a base key owns it. Any later candidate sharing a key is
        // unioned with the owner, so families form transitively through shared keys.
        val firstByKey = HashMap<String, Int>()
        for (i in candidates) {
            for (key in baseKeys(groups[i])) {
                val owner = firstByKey.getOrPut(key) { i }
                if (owner != i) {
                    val rootA = find(owner)
                    val rootB = find(i)
                    // The smaller group index always becomes the root, so each family is rooted at
                    // its earliest group.
                    if (rootA != rootB) parent[maxOf(rootA, rootB)] = minOf(rootA, rootB)
                }
            }
        }
        val families = candidates.groupBy { find(it) }.values.filter { it.size > 1 }
        if (families.isEmpty()) return groups

        val replaced = HashMap<Int, MergeGroup>()
        val absorbed = HashSet<Int>()
        for (family in families) {
            // Unseasoned hits count as season 1; a group with mixed seasons blocks the family.
            val seasons = family.map { gi -> groups[gi].hits.map { it.season ?: 1 }.distinct().singleOrNull() }
            if (seasons.any { it == null }) continue
            // The family needs a season of 2 or more and no repeats. Seasons [1, 2, 3] join; [1,
            // 1] and [2, 2] do not.
            if (seasons.none { it!! >= 2 } || seasons.distinct().size != seasons.size) continue
            val head = family.min()
            // The head position receives all hits of the family, flagged as a season family; the
            // other groups are dropped.
            replaced[head] = MergeGroup(family.flatMap { groups[it].hits }, true)
            absorbed.addAll(family.filter { it != head })
        }
        // Each family appears where its earliest group stood; all other groups keep their order.
        return groups.indices.filter { it !in absorbed }.map { replaced[it] ?: groups[it] }
    }

    /** Latin key without the word "and"; null for a missing or blank title. */
    private fun matchKey(key: String?): String? {
        // Splits on single spaces and drops only whole "and" words, so "tom and jerry" becomes
        // "tom jerry".
        if (key.isNullOrBlank()) return null
        val words = key.split(' ').filter { it != "and" }
        // A title made only of "and" words is returned unchanged instead of empty.
        if (words.isEmpty()) return key
        return words.joinToString(" ")
    }

    private fun hitBaseKeys(hit: ProviderSearchHit): Set<String> =
        baseKeys(MergeGroup(listOf(hit)))

    /** Season-independent title keys: English/Romaji and Arabic titles with the season token stripped. */
    private fun baseKeys(group: MergeGroup): Set<String> = buildSet {
        for (hit in group.hits) {
            val latin = listOf(hit.titles.english, hit.titles.romaji)
            for (text in latin) matchKey(text)?.let {
                add("lat|${it.replace(seasonToken, "")}")
            }
            hit.titles.arabic?.takeIf { it.isNotBlank() }?.let {
                add("ar|${it.replace(seasonToken, "")}")
            }
        }
    }

    /**
     * Cheap blocking candidates, all prefixed with the media kind. Every
     * candidate pair is still checked by [isDuplicate].
     */
    private fun blockingKeys(hit: ProviderSearchHit): Set<String> {
        // Every key starts with the media kind, so hits of different kinds never share a block.
        val kind = hit.mediaKind.name
        val titles = hit.titles
        // Display titles feed blocking only for non-general providers.
        val genericKey = if (SourceProfiles.isGeneral(hit.providerId)) null
            else TitleNormalizer.normalizeLatin(titles.display)
        val out = buildSet {
            hit.externalIds.malId?.let { add("$kind|mal|$it") }
            hit.externalIds.anilistId?.let { add("$kind|ani|$it") }
            hit.externalIds.imdbId?.let { add("$kind|imdb|$it") }
            for (t in listOf<String?>(titles.english, titles.romaji, genericKey)) {
                val matchKey = matchKey(t) ?: continue
                add("$kind|lat|$matchKey")
                // A romaji-folded key lets spelling variants of one title meet in one block.
                add("$kind|rom|${TitleNormalizer.romajiFold(matchKey)}")
            }
            TitleNormalizer.arabicMatchKey(titles.arabic)?.let { add("$kind|ar|$it") }
            // Put under the "rom" namespace so a catalog title "name 2019" shares a block with
            // other hits folded to "name".
            undatedKey(hit)?.let { add("$kind|rom|$it") }
            if (FilmIdentity.isFilm(hit.mediaKind, hit.mediaTypeLabel)) {
                FilmIdentity.blockingRoots(FilmIdentity.parse(titles)).forEach {
                    add("$kind|film|$it")
                }
            }
        }
        return out
    }

    /**
     * Two films of one franchise that [FilmIdentity] identifies as the same
     * film. Differing MAL or AniList ids rule it out.
     */
    private fun sameFranchiseFilm(a: ProviderSearchHit, b: ProviderSearchHit): Boolean {
        // Both hits must count as films.
        if (!FilmIdentity.isFilm(a.mediaKind, a.mediaTypeLabel) ||
            !FilmIdentity.isFilm(b.mediaKind, b.mediaTypeLabel)
        ) return false
        // Differing known MAL or AniList ids rule out a match; a missing id on either side does
        // not.
        if (a.externalIds.malId != null && b.externalIds.malId != null &&
            a.externalIds.malId != b.externalIds.malId
        ) return false
        if (a.externalIds.anilistId != null && b.externalIds.anilistId != null &&
            a.externalIds.anilistId != b.externalIds.anilistId
        ) return false
        val fa = FilmIdentity.parse(a.titles)
        // A title that FilmIdentity parses to nothing gives no film evidence.
        if (fa.isEmpty()) return false
        val fb = FilmIdentity.parse(b.titles)
        if (fb.isEmpty()) return false
        return FilmIdentity.sameFilm(fa, fb)
    }

    /**
     * Both labels count as movies, so "AnimeMovie" and "Movie" are compatible.
     */
    private fun isMovieLabel(label: String?): Boolean =
        label == "AnimeMovie" || label == "Movie"

    /**
     * Catalog entries of one site match only on the same URL. Otherwise, when
     * both hits carry a media type label, OVA and movie labels must agree.
     */
    private fun evidenceCompatible(a: ProviderSearchHit, b: ProviderSearchHit): Boolean {
        // Two hits from one catalog site are compatible only on an identical URL.
        if (SourceProfiles.isCatalogEvidence(a.providerId) &&
            SourceProfiles.isCatalogEvidence(b.providerId) &&
            a.providerId == b.providerId
        ) {
            return a.url == b.url
        }
        // A missing label on either side never blocks a match.
        val labelA = a.mediaTypeLabel ?: return true
        val labelB = b.mediaTypeLabel ?: return true
        // "OVA" against "TV" fails, and "Movie" against "OVA" fails. "AnimeMovie" against "Movie"
        // passes because both count as movies.
        if ((labelA == "OVA") != (labelB == "OVA")) return false
        return isMovieLabel(labelA) == isMovieLabel(labelB)
    }

    /**
     * Null when the title is null or blank, via matchKey.
     */
    private fun foldedKey(t: String?): String? =
        TitleNormalizer.romajiFold(matchKey(t))

    /** English/Romaji titles that meet after romaji folding. */
    private fun foldedKeysMatch(a: NormalizedTitles, b: NormalizedTitles): Boolean {
        // Any folded English or romaji key of b that equals one of a's counts as a match.
        val keysA = listOfNotNull(foldedKey(a.english), foldedKey(a.romaji)).toSet()
        return listOfNotNull(foldedKey(b.english), foldedKey(b.romaji)).any { it in keysA }
    }

    /** Folded English title of a catalog hit with its own trailing year removed, e.g. `name 2019` → `name`. */
    private fun undatedKey(hit: ProviderSearchHit): String? {
        // Only catalog hits with a known year can have an undated key.
        if (!SourceProfiles.isCatalogEvidence(hit.providerId)) return null
        val year = hit.year ?: return null
        val folded = TitleNormalizer.romajiFold(matchKey(hit.titles.english)) ?: return null
        // With year 2019, "name 2019" gives "name". With year 2020 the suffix stays, so the result
        // is null. A bare "2019" has no leading space to remove, so it also gives null.
        val undated = folded.removeSuffix(" $year")
        if (undated != folded && undated.isNotBlank()) return undated
        return null
    }

    /** One side's dated catalog title equals the other side's title of the same year. */
    private fun datedTitleMatch(a: ProviderSearchHit, b: ProviderSearchHit): Boolean {
        fun one(dated: ProviderSearchHit, other: ProviderSearchHit): Boolean {
            val undated = undatedKey(dated) ?: return false
            // Years must be equal here, stricter than yearsCompatible.
            if (other.year != dated.year) return false
            return listOf(other.titles.english, other.titles.romaji).any { foldedKey(it) == undated }
        }
        return one(a, b) || one(b, a)
    }

    /**
     * Checks run in priority order: kind, then catalog compatibility, then shared MAL/AniList ids,
     * which win over metadata and years. Next come metadata conflicts, IMDb id with compatible
     * years, year compatibility, franchise film identity, and finally title keys.
     */
    fun isDuplicate(a: ProviderSearchHit, b: ProviderSearchHit): Boolean {
        if (a.mediaKind != b.mediaKind) return false
        val catalog = SourceProfiles.isCatalogEvidence(a.providerId) ||
            SourceProfiles.isCatalogEvidence(b.providerId)
        // This runs before the id checks, so even a shared MAL id cannot merge two different pages
        // of one catalog site.
        if (catalog && !evidenceCompatible(a, b)) return false
        if (a.externalIds.malId != null && a.externalIds.malId == b.externalIds.malId) return true
        if (a.externalIds.anilistId != null && a.externalIds.anilistId == b.externalIds.anilistId) return true
        // Any non-null result from conflictWith rules the pair out.
        if (a.metadata.conflictWith(b.metadata, a.mediaKind) != null) return false
        val imdbId = a.externalIds.imdbId
        if (imdbId != null && imdbId == b.externalIds.imdbId && yearsCompatible(a.year, b.year)) return true
        if (!yearsCompatible(a.year, b.year)) return false
        if (sameFranchiseFilm(a, b)) return true
        // Catalog hits may also meet on folded or dated titles.
        val catalogTitleMatch = catalog && (foldedKeysMatch(a.titles, b.titles) || datedTitleMatch(a, b))
        // When neither provider is general, display titles are compared too; with a general
        // provider involved, only the title keys count.
        if (!SourceProfiles.isGeneral(a.providerId) && !SourceProfiles.isGeneral(b.providerId)) {
            return titlesMatch(a.titles, b.titles) || catalogTitleMatch
        }
        return keysMatch(a.titles, b.titles) || catalogTitleMatch
    }

    private fun arabicEq(x: String?, y: String?): Boolean {
        // A missing Arabic key on x is false, so two hits without Arabic titles never match here.
        val key = TitleNormalizer.arabicMatchKey(x) ?: return false
        return key == TitleNormalizer.arabicMatchKey(y)
    }

    /**
     * Keys match on English, romaji, Arabic, or English and romaji crossed either way; blank keys
     * never match.
     */
    private fun keysMatch(a: NormalizedTitles, b: NormalizedTitles): Boolean {
        fun eq(x: String?, y: String?): Boolean =
            !x.isNullOrBlank() && !y.isNullOrBlank() && x == y
        fun lat(x: String?, y: String?): Boolean = eq(matchKey(x), matchKey(y))
        return lat(a.english, b.english) || lat(a.romaji, b.romaji) ||
            arabicEq(a.arabic, b.arabic) || lat(a.english, b.romaji) ||
            lat(a.romaji, b.english)
    }

    /** Unknown years are compatible; known ones may differ by one. */
    fun yearsCompatible(a: Int?, b: Int?): Boolean {
        // Example: 2019 and 2020 are compatible; 2019 and 2021 are not.
        if (a == null || b == null) return true
        return Math.abs(a - b) <= 1
    }

    /** [keysMatch] plus display titles compared against English titles. */
    fun titlesMatch(a: NormalizedTitles, b: NormalizedTitles): Boolean {
        fun eq(x: String?, y: String?): Boolean =
            !x.isNullOrBlank() && !y.isNullOrBlank() && x == y
        fun lat(x: String?, y: String?): Boolean = eq(matchKey(x), matchKey(y))
        if (lat(a.english, b.english)) return true
        if (lat(a.romaji, b.romaji)) return true
        if (arabicEq(a.arabic, b.arabic)) return true
        if (lat(a.english, b.romaji) || lat(a.romaji, b.english)) return true
        // a's display title, lowercased and normalized, is tried against b's English title, then
        // b's display against a's English title.
        if (lat(TitleNormalizer.normalizeLatin(a.display.lowercase(Locale.ROOT)), b.english)) return true
        return lat(a.english, TitleNormalizer.normalizeLatin(b.display))
    }

    /** Builds the unified entry for one merge group. */
    fun toUnifiedContent(group: MergeGroup): UnifiedContent {
        val seasonFamily = group.seasonFamily
        // Unseasoned hits count as season 1, and hits sort by season, then provider rank.
        val ordered = if (seasonFamily) {
            group.hits.map { if (it.season == null) it.copy(season = 1) else it }
                .sortedWith(compareBy<ProviderSearchHit>({ it.season }, { SourceProfiles.rank(it.providerId) }))
        } else {
            group.hits.sortedBy { SourceProfiles.rank(it.providerId) }
        }
        // Catalog evidence only counts when nothing else is there.
        val pool = ordered.filter { !SourceProfiles.isCatalogEvidence(it.providerId) }.ifEmpty { ordered }
        val specific = pool.filter { !SourceProfiles.isGeneral(it.providerId) }
        val seasonPool = if (seasonFamily) {
            val firstSeason = ordered.first().season
            val sameSeason = ordered.filter { it.season == firstSeason }
            // Prefers the originally unseasoned hits in rank order; without them, the hits of the
            // lowest season in the family.
            group.hits.filter { it.season == null }
                .map { it.copy(season = 1) }
                .sortedBy { SourceProfiles.rank(it.providerId) }
                .ifEmpty { sameSeason }
        } else {
            emptyList()
        }
        // The best hit comes from specific sites first, then the season pool (family only), then
        // the whole pool.
        val primary = specific.ifEmpty { seasonPool.ifEmpty { pool } }
        // Score: 100 for a MAL or AniList id, 10 for a poster, 5 for a year, plus display length
        // capped at 50. An id, poster, year and a 30-character title score 145. The first hit wins
        // a tie.
        val best = primary.maxBy { hit ->
            var score = if (hit.externalIds.malId != null || hit.externalIds.anilistId != null) 100 else 0
            if (hit.posterUrl != null) score += 10
            if (hit.year != null) score += 5
            score + hit.titles.display.length.coerceAtMost(50)
        }

        // Identity values come from primary (family) or pool. Shown titles, ids and year may also
        // use catalog hits.
        var titles = mergeTitles((if (seasonFamily) primary else pool).map { it.titles })
        val shownTitles = if (seasonFamily) titles else mergeTitles(ordered.map { it.titles })
        var ids = mergeIds(pool.map { it.externalIds })
        val shownIds = mergeIds(ordered.map { it.externalIds })
        // Most frequent year in the chosen hits, else the best hit's own year.
        var year = yearOf(if (seasonFamily) primary else pool) ?: best.year
        val shownYear = year ?: yearOf(ordered)

        // One ref per provider and URL for specific sites. For general sites: one ref per provider
        // and season in a family, otherwise one per provider. The first ref in rank order is kept.
        val refs = ordered.map {
            ProviderContentRef(it.providerId, it.providerName, it.url, it.nativeId, it.capabilities, it.season)
        }.distinctBy { ref ->
            if (!SourceProfiles.isGeneral(ref.providerId)) "${ref.providerId}|${ref.url}"
            else if (seasonFamily) "${ref.providerId}|${ref.season}"
            else ref.providerId
        }

        // Specific sites decide the identity key when present.
        if (specific.isNotEmpty()) {
            titles = mergeTitles(specific.map { it.titles })
            ids = mergeIds(specific.map { it.externalIds })
            year = yearOf(specific) ?: best.year
        }
        // A MAL id is preferred over an AniList id, then English, romaji, Arabic and display
        // titles.
        val keySource: Any = ids.malId ?: ids.anilistId ?: titles.english ?: titles.romaji
            ?: titles.arabic ?: titles.display
        // String.hashCode is deterministic, so the same kind, key and year always give the same
        // id, shown as unsigned hex.
        val id = "unified:" + "${best.mediaKind.name}|$keySource|${year ?: ""}".hashCode().toUInt().toString(16)

        // The poster comes from primary hits first, then from any hit in rank order.
        val poster = primary.firstNotNullOfOrNull { it.posterUrl }
            ?: ordered.firstNotNullOfOrNull { it.posterUrl }
        // Takes the form with the highest enum ordinal among all hits; null if none has one.
        val form: ContentForm? = ordered.mapNotNull { it.form }.maxByOrNull { it.ordinal }
        return UnifiedContent(id, best.mediaKind, shownTitles, poster, shownYear, shownIds, refs, best.mediaTypeLabel, form)
    }

    /** Most frequent known year. */
    private fun yearOf(hits: List<ProviderSearchHit>): Int? =
        hits.mapNotNull { it.year }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

    /** First non-blank value per field; display falls back to "Unknown". */
    private fun mergeTitles(list: List<NormalizedTitles>): NormalizedTitles {
        fun first(field: (NormalizedTitles) -> String?): String? =
            list.asSequence().mapNotNull(field).firstOrNull { it.isNotBlank() }
        // Each field is chosen independently, so the merged titles may come from different hits.
        val display = first { it.display } ?: "Unknown"
        return NormalizedTitles(
            first { it.english },
            first { it.romaji },
            first { it.arabic },
            first { it.original },
            display,
        )
    }

    /** First known value of each id. */
    private fun mergeIds(list: List<ContentExternalIds>): ContentExternalIds =
        ContentExternalIds(
            list.firstNotNullOfOrNull { it.malId },
            list.firstNotNullOfOrNull { it.anilistId },
            list.firstNotNullOfOrNull { it.imdbId },
            list.firstNotNullOfOrNull { it.tmdbId },
        )
}
