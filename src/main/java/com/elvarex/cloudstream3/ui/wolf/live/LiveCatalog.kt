package com.elvarex.cloudstream3.ui.wolf.live

/**
 * The read-side query engine over a [LiveIndex], with the user's hidden
 * filtering and the refresher's health applied — `listed` is what Browse and
 * Search see.
 *
 * A hidden channel is excluded from EVERY query, including search.
 *
 * Search works without a key: after [LiveText.fold], substring.
 */
class LiveCatalog(
    val index: LiveIndex,
    val state: LiveUserState,
    private val health: Map<String, LiveHealthEntry>,
    private val now: Long,
) {

    /** The index's channels, minus the [LiveCountries.REMOVED] countries. */
    private val channels: List<LiveChannel> =
        index.channels.filter { it.country !in LiveCountries.REMOVED }

    /**
     * Built from the filtered channels, so favorite or recent ids in removed countries resolve to
     * nothing and are dropped.
     */
    private val byId: Map<String, LiveChannel> = channels.associateBy { it.id }

    // ─── health (the refresher's cache, applied over the static set) ────────
    /** A channel's health, from the refresher's cache at [now]. */
    fun healthOf(id: String): LiveHealthState = LiveHealth.state(health[id], now)

    /** A network below [MIN_NETWORK] isn't a grouping, it's a stray — it falls under `_unknown`. */
    private fun networkGroupOf(c: LiveChannel): String =
        c.networkId?.takeIf { it !in smallNetworks } ?: "_unknown"

    /**
     * Size is counted over channels in enabled countries, whether hidden or down, so hiding or a
     * `DOWN` state never moves a network into `_unknown`. With MIN_NETWORK = 2, a network with one
     * enabled-country channel is grouped as `_unknown`.
     */
    private val smallNetworks: Set<String> by lazy {
        channels.filter { state.isCountryEnabled(it.country) }
            .mapNotNull { it.networkId }
            .groupingBy { it }.eachCount()
            .filterValues { it < MIN_NETWORK }
            .keys
    }

    /** Hidden by the user — either directly, or through its network, or its category. */
    fun isHidden(c: LiveChannel): Boolean {
        if (!state.isCountryEnabled(c.country)) return true
        if (c.id in state.hiddenLiveChannelIds) return true
        if (c.networkId != null && c.networkId in state.hiddenNetworkIds) return true
        if (networkGroupOf(c) in state.hiddenNetworkIds) return true
        if (c.categories.any { it in state.hiddenCategoryIds }) return true
        return false
    }

    /** The set Browse and Search see. */
    val listed: List<LiveChannel> by lazy { channels.filter { isListed(it) } }

    /** By [isHidden] and the `DOWN` rule; see [LiveHealth]. */
    fun isListed(c: LiveChannel): Boolean {
        if (isHidden(c)) return false
        // Only `listed` applies this. Favorites and recent filter by isHidden alone, so a down
        // channel can still appear there.
        if (healthOf(c.id) == LiveHealthState.DOWN) return false
        return true
    }

    /** Country priority, then health rank, then name — the shared shelf order. */
    private fun List<LiveChannel>.ranked(): List<LiveChannel> =
        sortedWith(
            compareBy<LiveChannel> { LiveCountries.priority(it.country) }
                .thenBy { LiveHealth.rank(healthOf(it.id)) }
                .thenBy { LiveText.fold(it.name) },
        )

    // ─── quick access ───────────────────────────────────────────────────────
    fun favorites(): List<LiveChannel> =
        state.favoriteLiveChannelIds.mapNotNull { byId[it] }.filterNot { isHidden(it) }

    /** In the order the state keeps. */
    fun recent(): List<LiveChannel> =
        state.recentLiveChannelIds.mapNotNull { byId[it] }.filterNot { isHidden(it) }

    // ─── channel sets ───────────────────────────────────────────────────────
    /** Every listed channel, ranked. */
    fun all(): List<LiveChannel> = listed.ranked()

    fun ofCountry(code: String): List<LiveChannel> =
        listed.filter { it.country == code }.ranked()

    fun ofNetwork(id: String): List<LiveChannel> =
        listed.filter { networkGroupOf(it) == id }.ranked()

    fun ofCategory(category: LiveCategory): List<LiveChannel> =
        listed.filter { category.key in it.categories }.ranked()

    /** The set behind [section] — for the channel screen. */
    fun channels(section: LiveSection): List<LiveChannel> = when (section) {
        LiveSection.Favorites -> favorites()
        LiveSection.Recent -> recent()
        LiveSection.All -> all()
        is LiveSection.Country -> ofCountry(section.code)
        is LiveSection.Network -> ofNetwork(section.id)
        is LiveSection.Category -> ofCategory(section.category)
        // These are navigation levels, not channel sets.
        LiveSection.Countries, LiveSection.Networks -> emptyList()
    }

    // ─── navigation levels, with the real counts ────────────────────────────
    /** `country → channel count`, over the listed channels. */
    fun countryCounts(): Map<String, Int> =
        listed.mapNotNull { it.country }.groupingBy { it }.eachCount()

    fun countries(arabic: Boolean, name: (String) -> String): List<LiveGroup> {
        val counts = countryCounts()
        return LiveCountries.order(counts, arabic).map {
            // getValue throws if order yields a code that is missing from counts.
            LiveGroup(it, name(it), counts.getValue(it))
        }
    }

    /** Named networks first (Gulf ones ahead, then by size, then name), the `_unknown` group last. */
    fun networks(unknownName: String): List<LiveGroup> {
        // Groups by networkGroupOf, the same key ofNetwork filters on, so each row's count matches
        // its channel list.
        val grouped = listed.groupBy { networkGroupOf(it) }
        val named = grouped
            .filterKeys { it != "_unknown" }
            .map { (id, chs) ->
                chs.any { it.country in LiveCountries.GULF } to
                    LiveGroup(id, chs.first().network ?: id, chs.size)
            }
            .sortedWith(
                compareBy<Pair<Boolean, LiveGroup>> { if (it.first) 0 else 1 }
                    .thenByDescending { it.second.count }
                    .thenBy { LiveText.fold(it.second.name) },
            )
            .map { it.second }
        // Listed last. It is absent when no listed channel falls into it.
        val unknown = grouped["_unknown"]?.let { LiveGroup("_unknown", unknownName, it.size) }
        return named + listOfNotNull(unknown)
    }

    fun categories(): List<Pair<LiveCategory, Int>> {
        val counts = listed.asSequence()
            .flatMap { it.categories.asSequence() }
            .groupingBy { it }.eachCount()
        // Follows enum order. Category keys outside the enum, and categories with no listed
        // channel, are left out.
        return LiveCategory.entries.mapNotNull { cat ->
            counts[cat.key]?.let { cat to it }
        }
    }

    // ─── search ─────────────────────────────────────────────────────────────
    /**
     * Name, alternative name, network, and country (code + its name lists in the
     * given language). 100 % local.
     *
     * Ranking: exact name ≺ starts with ≺ contains; within a tier by country
     * priority, then by health rank, then name.
     */
    fun search(query: String, countryNames: (String) -> List<String> = { emptyList() }): List<LiveChannel> {
        val q = LiveText.fold(query).trim()
        // After folding and trimming, an empty or one-character query returns nothing, not
        // everything.
        if (q.length < 2) return emptyList()
        // Every term must appear somewhere in the combined text, so a query can match its words
        // across name, network and country.
        val terms = q.split(Regex("\\s+")).filter { it.isNotEmpty() }

        data class Hit(val c: LiveChannel, val tier: Int, val health: Int)

        return listed.mapNotNull { c ->
            val name = LiveText.fold(c.name)
            // the whole search text folded once
            val hay = buildString {
                append(name)
                // A space goes between fields. Terms never contain whitespace, so one term can't
                // match across two fields joined together.
                c.altNames.forEach { append(' '); append(LiveText.fold(it)) }
                c.network?.let { append(' '); append(LiveText.fold(it)) }
                c.country?.let { cc ->
                    append(' '); append(cc.lowercase())
                    countryNames(cc).forEach { append(' '); append(LiveText.fold(it)) }
                }
            }
            if (!terms.all { hay.contains(it) }) return@mapNotNull null
            /**
             * The tier compares the whole query against the name only. A query matched only
             * through other fields, or split across words, gets tier 3.
             */
            val tier = when {
                name == q -> 0
                name.startsWith(q) -> 1
                name.contains(q) -> 2
                else -> 3
            }
            Hit(c, tier, LiveHealth.rank(healthOf(c.id)))
        }
            .sortedWith(
                compareBy<Hit>({ it.tier }, { LiveCountries.priority(it.c.country) },
                    { it.health }, { LiveText.fold(it.c.name) }),
            )
            .map { it.c }
    }

    // ─── home shelf ─────────────────────────────────────────────────────────
    /**
     * The home shelf: favorites that aren't down if there are any, otherwise an
     * editorial pick — general, news, kids, docs, entertainment, and sports from
     * the region's countries.
     */
    fun homePick(arabic: Boolean, limit: Int = 12): List<LiveChannel> {
        // Favorites that aren't down come first.
        val verifiedFavs = favorites().filter { healthOf(it.id) != LiveHealthState.DOWN }
        // Returned as-is even if fewer than limit. Editorial picks never fill the gap.
        if (verifiedFavs.isNotEmpty()) return verifiedFavs.take(limit)

        val wanted = setOf(
            LiveCategory.GENERAL.key, LiveCategory.NEWS.key, LiveCategory.KIDS.key,
            LiveCategory.DOCUMENTARY.key, LiveCategory.ENTERTAINMENT.key, LiveCategory.SPORTS.key,
        )
        // A country's index in this list is its sort key, so the order here sets the shelf order.
        val shelf = if (arabic) LiveCountries.GULF + LiveCountries.ARAB + "US"
        else listOf("US", "UK", "CA", "AU", "IE") + LiveCountries.GULF
        return listed.asSequence()
            .filter { it.logo != null && it.country in shelf && it.categories.any { c -> c in wanted } }
            .filterNot { LiveCategory.ISLAMIC.key in it.categories } // mainstream shelf gets no religious channel
            // A failing channel never fronts the shelf.
            .filter { healthOf(it.id) != LiveHealthState.FAILING }
            .sortedWith(
                compareBy<LiveChannel> { shelf.indexOf(it.country) }
                    .thenBy { LiveHealth.rank(healthOf(it.id)) }
                    .thenBy { LiveText.fold(it.name) },
            )
            .distinctBy { it.networkId ?: it.id } // one channel per network
            .take(limit).toList()
    }

    companion object {
        /** Networks below this member count fall under `_unknown`, not their own row. */
        const val MIN_NETWORK = 2
    }
}
