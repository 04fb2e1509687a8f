/*
 * Builds the live-TV screen's display model from a LiveCatalog, taking every string from
 * LiveLabels. sidebar lists section entries with counts, and page turns a section key into a
 * LivePage of either group tiles (countries, networks) or channel cards. search builds the same
 * kind of page for a query. Channel cards come from channelItem, while group tiles carry
 * drill-down keys that sideKeyOf maps back to their parent sidebar entry. The presenter keeps no
 * state of its own, so each call reads the catalog again.
 */
package com.elvarex.cloudstream3.ui.wolf.live

// Turns the live catalog into the sidebar, pages and channel grid items; every display string
// comes from LiveLabels.
class LivePresenter(
    private val catalog: LiveCatalog,
    private val labels: LiveLabels,
) {

    /**
     * The catalog's own country value is passed alongside the code, so LiveLabels can fall back to
     * it; it may be null.
     */
    fun countryName(code: String): String =
        labels.country(code, catalog.index.countries[code])

    /**
     * Favorites is always listed, even with zero channels. Every other fixed entry appears only
     * when its count is above zero, and categories follow in the order categories() yields them.
     */
    fun sidebar(): List<LiveSideItem> {
        val items = mutableListOf<LiveSideItem>()
        items += LiveSideItem(LiveSection.Favorites.key, labels.favorites, catalog.favorites().size)
        val recent = catalog.recent().size
        if (recent > 0) items += LiveSideItem(LiveSection.Recent.key, labels.recent, recent)
        if (catalog.listed.isNotEmpty()) {
            items += LiveSideItem(LiveSection.All.key, labels.all, catalog.listed.size)
        }
        val countries = catalog.countryCounts().size
        if (countries > 0) items += LiveSideItem(LiveSection.Countries.key, labels.countries, countries)
        val networks = catalog.networks(labels.unknownNetwork).size
        if (networks > 0) items += LiveSideItem(LiveSection.Networks.key, labels.networks, networks)
        catalog.categories().forEach { (cat, count) ->
            items += LiveSideItem(LiveSection.Category(cat).key, labels.category(cat), count)
        }
        return items
    }

    /**
     * A Country or Network drill-down key resolves to the Countries or Networks entry. Any other
     * key, including one that fails to parse, is returned unchanged.
     */
    fun sideKeyOf(sectionKey: String): String = when (LiveSection.parse(sectionKey)) {
        is LiveSection.Country -> LiveSection.Countries.key
        is LiveSection.Network -> LiveSection.Networks.key
        else -> sectionKey
    }

    /**
     * The meta line joins up to three parts with " · ", for example "<flag> <country> · <category>
     * · <unstable>". An empty flag is filtered out so no stray space leads the country name.
     */
    fun channelItem(c: LiveChannel): LiveGridItem.Channel {
        val parts = mutableListOf<String>()
        c.country?.let { code ->
            parts += listOf(LiveCountries.flag(code), countryName(code))
                .filter { it.isNotEmpty() }
                .joinToString(" ")
        }
        // Only the first source category is shown, and only when LiveCategory.of recognises it.
        c.categories.firstOrNull()?.let { raw ->
            LiveCategory.of(raw)?.let { parts += labels.category(it) }
        }
        if (catalog.healthOf(c.id) == LiveHealthState.FAILING) parts += labels.unstable
        return LiveGridItem.Channel(c, favorite = catalog.state.isFavorite(c.id), meta = parts.joinToString(" · "))
    }

    fun page(sectionKey: String): LivePage {
        // An unparsable key falls back to All, so the returned page's sectionKey is All's key, not
        // the input.
        val section = LiveSection.parse(sectionKey) ?: LiveSection.All
        when (section) {
            LiveSection.Countries -> {
                // A country with no flag uses its code as the badge.
                val groups = catalog.countries(labels.arabic, ::countryName)
                return LivePage(
                    sectionKey = section.key,
                    title = labels.countries,
                    subtitle = labels.channelCount(groups.sumOf { it.count }),
                    items = groups.map { g ->
                        LiveGridItem.Group(
                            section = LiveSection.Country(g.id).key,
                            badge = LiveCountries.flag(g.id).ifEmpty { g.id },
                            name = g.name,
                            count = labels.channelCount(g.count),
                        )
                    },
                    groups = true,
                )
            }
            LiveSection.Networks -> {
                val groups = catalog.networks(labels.unknownNetwork)
                return LivePage(
                    sectionKey = section.key,
                    title = labels.networks,
                    subtitle = labels.channelCount(groups.sumOf { it.count }),
                    items = groups.map { g ->
                        LiveGridItem.Group(
                            section = LiveSection.Network(g.id).key,
                            badge = initials(g.name),
                            name = g.name,
                            count = labels.channelCount(g.count),
                        )
                    },
                    groups = true,
                )
            }
            else -> {
                // Every remaining section is a flat channel list, with each channel rendered by
                // channelItem.
                val list = catalog.channels(section)
                return LivePage(
                    sectionKey = section.key,
                    title = title(section),
                    subtitle = labels.channelCount(list.size),
                    items = list.map(::channelItem),
                    groups = false,
                )
            }
        }
    }

    fun search(query: String, title: String): LivePage {
        // For each country code the matcher receives the localized name plus the catalog's raw
        // value when present, so either can match the query.
        val list = catalog.search(query) { code ->
            listOfNotNull(countryName(code), catalog.index.countries[code])
        }
        return LivePage(
            sectionKey = "search",
            title = title,
            subtitle = labels.channelCount(list.size),
            items = list.map(::channelItem),
            groups = false,
        )
    }

    /**
     * For a Network, the "_unknown" id maps to the unknown label. Otherwise the title is the
     * network name of the first channel with that id, or the id itself when no channel has it.
     */
    fun title(section: LiveSection): String = when (section) {
        LiveSection.Favorites -> labels.favorites
        LiveSection.Recent -> labels.recent
        LiveSection.All -> labels.all
        LiveSection.Countries -> labels.countries
        LiveSection.Networks -> labels.networks
        is LiveSection.Country -> listOf(LiveCountries.flag(section.code), countryName(section.code))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        is LiveSection.Network -> if (section.id == "_unknown") labels.unknownNetwork
            else catalog.index.channels.firstOrNull { it.networkId == section.id }?.network ?: section.id
        is LiveSection.Category -> labels.category(section.category)
    }

    /**
     * Example: "Al Jazeera Mubasher" gives "AJM", "bein-sports" gives "BS", and "---" gives "TV".
     */
    companion object {
        // Up to three word initials, upper-cased; "TV" when the name yields none.
        fun initials(name: String): String =
            name.split(Regex("[\\s\\-_.]+"))
                .filter { it.isNotEmpty() }
                .take(3)
                .joinToString("") { it.take(1) }
                .uppercase()
                .ifEmpty { "TV" }
    }
}
