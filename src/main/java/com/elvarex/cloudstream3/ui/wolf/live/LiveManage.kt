package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Pure helpers for the "إدارة المصادر" surface (Live's own source-management
 * hub): turn an index snapshot + user state into the rows each tab shows, and
 * apply a row's visibility back onto the state.
 */
object LiveManage {

    /**
     * Rows for [tab], filtered by [filter] (folded substring match on name +
     * detail). The index snapshot decides WHICH rows exist; visibility
     * marks ([LiveManageRow.hidden]) decide the checkbox state. Country rows
     * are marked hidden when the country is not enabled in [state].
     */
    fun rows(
        tab: LiveManageTab,
        index: LiveIndex,
        state: LiveUserState,
        labels: LiveLabels,
        filter: String = "",
        kindName: (LiveHideKind) -> String = { it.name },
    ): List<LiveManageRow> {
        // Only channels in enabled countries feed the channel, network and category tabs, so their
        // counts drop when a country is disabled. The countries tab reads the full index, so a
        // disabled country stays listed and can be re-enabled.
        val visible = index.channels.filter { state.isCountryEnabled(it.country) }
        val rows = when (tab) {
            LiveManageTab.CHANNELS -> visible.map { channel ->
                LiveManageRow(
                    kind = LiveHideKind.CHANNEL,
                    id = channel.id,
                    name = channel.name,
                    detail = listOfNotNull(
                        channel.country?.let { labels.country(it, index.countries[it]) },
                        channel.network
                    ).joinToString(" · "),
                    hidden = channel.id in state.hiddenLiveChannelIds
                )
            }.sortedBy { LiveText.fold(it.name) }

            LiveManageTab.COUNTRIES -> countries(index, state, labels)

            // Channels without a networkId share the "_unknown" row. Sorting on `it.id ==
            // "_unknown"` puts that row last, since false sorts before true.
            LiveManageTab.NETWORKS -> visible.groupBy { it.networkId ?: "_unknown" }.map { (key, group) ->
                LiveManageRow(
                    kind = LiveHideKind.NETWORK,
                    id = key,
                    name = if (key == "_unknown") labels.unknownNetwork else group.first().network ?: key,
                    detail = labels.channelCount(group.size),
                    hidden = key in state.hiddenNetworkIds
                )
            }.sortedWith(compareBy({ it.id == "_unknown" }, { LiveText.fold(it.name) }))

            LiveManageTab.CATEGORIES -> {
                val counts = visible.flatMap { it.categories }.groupingBy { it }.eachCount()
                // Rows follow LiveCategory.entries order, not count. Categories with no visible
                // channels are skipped, and channel category keys outside the enum never get a
                // row.
                LiveCategory.entries.mapNotNull { category ->
                    val count = counts[category.key] ?: return@mapNotNull null
                    LiveManageRow(
                        kind = LiveHideKind.CATEGORY,
                        id = category.key,
                        name = labels.category(category),
                        detail = labels.channelCount(count),
                        hidden = category.key in state.hiddenCategoryIds
                    )
                }
            }

            LiveManageTab.HIDDEN -> hidden(index, state, labels, kindName)
        }
        // A blank or whitespace-only filter returns every row unchanged.
        val needle = LiveText.fold(filter).trim()
        return if (needle.isEmpty()) {
            rows
        } else {
            rows.filter {
                LiveText.fold(it.name).contains(needle) || LiveText.fold(it.detail).contains(needle)
            }
        }
    }

    fun countries(index: LiveIndex, state: LiveUserState, labels: LiveLabels): List<LiveManageRow> {
        // Arab countries are only boosted for Arabic labels. Unlisted codes sort at Int.MAX_VALUE,
        // after the listed ones, then by folded name without the flag.
        val arabPriority = if (labels.arabic) LiveCountries.ARAB else emptyList()
        // Channels with no country are not counted, and REMOVED codes never get a row.
        return index.channels
            .mapNotNull { it.country }
            .filterNot { it in LiveCountries.REMOVED }
            .groupingBy { it }
            .eachCount()
            .map { (code, count) ->
                LiveManageRow(
                    kind = LiveHideKind.COUNTRY,
                    id = code,
                    name = countryName(code, index, labels),
                    detail = labels.channelCount(count),
                    hidden = !state.isCountryEnabled(code)
                )
            }
            .sortedWith(
                compareBy(
                    { LiveCountries.priority(it.id) },
                    { arabPriority.indexOf(it.id).let { p -> if (p < 0) Int.MAX_VALUE else p } },
                    { LiveText.fold(labels.country(it.id, index.countries[it.id])) }
                )
            )
    }

    private fun countryName(code: String, index: LiveIndex, labels: LiveLabels): String {
        val flag = LiveCountries.flag(code)
        val name = labels.country(code, index.countries[code])
        // The trim drops the leading space when the flag is empty.
        return "$flag $name".trim()
    }

    /**
     * Everything currently hidden, as unhide rows. Works off the rule state +
     * index rather than channel visibility. [kindName] renders the kind
     * caption; ids the index can't resolve fall back to the raw id so the row
     * can always be cleared.
     */
    fun hidden(
        index: LiveIndex,
        state: LiveUserState,
        labels: LiveLabels,
        kindName: (LiveHideKind) -> String
    ): List<LiveManageRow> {
        val byId = index.channels.associateBy { it.id }
        // When several channels share a networkId, toMap keeps the last channel's name.
        val networkNames = index.channels.mapNotNull { ch -> ch.networkId?.let { it to (ch.network ?: it) } }.toMap()
        return buildList {
            // Rows come in a fixed order: channels, countries, networks, then categories. An
            // unresolved channel id shows without its "iptv:" prefix.
            state.hiddenLiveChannelIds.forEach { id ->
                add(LiveManageRow(LiveHideKind.CHANNEL, id, byId[id]?.name ?: id.removePrefix("iptv:"), kindName(LiveHideKind.CHANNEL), true))
            }
            state.disabledDefaultCountries.forEach { code ->
                add(LiveManageRow(LiveHideKind.COUNTRY, code, countryName(code, index, labels), kindName(LiveHideKind.COUNTRY), true))
            }
            state.hiddenNetworkIds.forEach { id ->
                add(LiveManageRow(LiveHideKind.NETWORK, id, if (id == "_unknown") labels.unknownNetwork else (networkNames[id] ?: id), kindName(LiveHideKind.NETWORK), true))
            }
            state.hiddenCategoryIds.forEach { key ->
                add(LiveManageRow(LiveHideKind.CATEGORY, key, LiveCategory.of(key)?.let { labels.category(it) } ?: key, kindName(LiveHideKind.CATEGORY), true))
            }
        }
    }

    /** Flip a row's visibility in [state]. */
    fun toggle(state: LiveUserState, row: LiveManageRow): LiveUserState {
        val hide = !row.hidden
        return when (row.kind) {
            LiveHideKind.CHANNEL -> state.hideChannel(row.id, hide)
            // A hidden country row re-enables the country.
            LiveHideKind.COUNTRY -> state.withCountry(row.id, row.hidden)
            LiveHideKind.NETWORK -> state.hideNetwork(row.id, hide)
            LiveHideKind.CATEGORY -> state.hideCategory(row.id, hide)
        }
    }
}
