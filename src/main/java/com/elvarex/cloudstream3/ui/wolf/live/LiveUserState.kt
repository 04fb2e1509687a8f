package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Persisted "my taste" for live TV:
 *
 *  - [countryChoices]  explicit country enable/disable decisions. Disabled =
 *                      hidden. Absent = [LiveCountries.DEFAULT_ENABLED]. [LiveCountries.REMOVED]
 *                      codes can never be enabled.
 *  - [hiddenCategoryIds] category keys the user has hidden.
 *  - [hiddenNetworkIds] similarly hidden networks.
 *  - [hiddenLiveChannelIds] per-channel hides.
 *  - [favoriteLiveChannelIds] saved Live TV channels, kept as an ordered list;
 *                      a newly favorited channel goes to the end.
 *  - [recentLiveChannelIds] last opened channels, newest first, capped at [MAX_RECENT].
 *
 * Legacy [hiddenCountryCodes] remains only so the v1 defaults migration can translate it
 * into explicit [countryChoices].
 */
data class LiveUserState(
    val favoriteLiveChannelIds: List<String> = emptyList(),
    val hiddenLiveChannelIds: Set<String> = emptySet(),
    val hiddenCountryCodes: Set<String> = emptySet(),
    val hiddenNetworkIds: Set<String> = emptySet(),
    val hiddenCategoryIds: Set<String> = emptySet(),
    val recentLiveChannelIds: List<String> = emptyList(),
    val countryChoices: Map<String, Boolean> = emptyMap(),
    val policyVersion: Int = 0,
) {
    companion object {
        const val MAX_RECENT = 20
        const val POLICY_VERSION = 1
        private fun toggle(set: Set<String>, value: String, on: Boolean) =
            if (on) set + value else set - value
    }

    fun isFavorite(id: String) = id in favoriteLiveChannelIds

    fun withFavorite(id: String, on: Boolean) = copy(
        favoriteLiveChannelIds = when {
            // Removing the id before appending means re-favoriting an existing channel moves it to
            // the end instead of adding a duplicate.
            on -> (favoriteLiveChannelIds - id) + id
            else -> favoriteLiveChannelIds - id
        }
    )

    /**
     * If the id is already present it moves to the front. With 20 entries and a new id, the oldest
     * entry is dropped.
     */
    fun withRecent(id: String) = copy(
        recentLiveChannelIds = (listOf(id) + (recentLiveChannelIds - id)).take(MAX_RECENT)
    )

    fun isCountryEnabled(code: String?): Boolean {
        // ROOT locale keeps case mapping the same on every device. A null code counts as disabled.
        val c = code?.uppercase(java.util.Locale.ROOT) ?: return false
        // Removed codes are checked first, so any stored choice for them is ignored.
        if (c in LiveCountries.REMOVED) return false
        return countryChoices[c] ?: (c in LiveCountries.DEFAULT_ENABLED)
    }

    fun withCountry(code: String, enabled: Boolean): LiveUserState {
        val c = code.uppercase(java.util.Locale.ROOT)
        if (c in LiveCountries.REMOVED) return this
        return copy(countryChoices = countryChoices + (c to enabled))
    }

    /**
     * Only user-disabled defaults count. Enabling a non-default country adds nothing here.
     */
    val disabledDefaultCountries: List<String>
        get() = LiveCountries.DEFAULT_ENABLED.filter { countryChoices[it] == false }

    fun hideChannel(id: String, on: Boolean = true) =
        copy(hiddenLiveChannelIds = toggle(hiddenLiveChannelIds, id, on))

    // Backward-compatible toggle: "hidden" maps to the explicit disabled choice
    // that replaced the old hidden-country set.
    fun hideCountry(code: String, on: Boolean = true) = withCountry(code, !on)
    fun hideNetwork(id: String, on: Boolean = true) =
        copy(hiddenNetworkIds = toggle(hiddenNetworkIds, id, on))
    fun hideCategory(key: String, on: Boolean = true) =
        copy(hiddenCategoryIds = toggle(hiddenCategoryIds, key, on))

    /** Number of hidden channels, disabled default countries, networks and categories. */
    val hiddenCount: Int
        get() = hiddenLiveChannelIds.size + disabledDefaultCountries.size +
            hiddenNetworkIds.size + hiddenCategoryIds.size

    /**
     * Migrates old state to the current policy: legacy hidden countries become explicit
     * disabled [countryChoices] (removed codes are dropped), and the legacy "religious"
     * category key is renamed to the Islamic one.
     */
    fun withCurrentPolicy(): LiveUserState {
        // After one run the version equals POLICY_VERSION, so calling this again returns the same
        // state.
        if (policyVersion >= POLICY_VERSION) return this
        val migratedChoices = countryChoices.toMutableMap()
        // putIfAbsent lets an explicit choice already stored win over the legacy hidden flag for
        // the same code.
        hiddenCountryCodes
            .map { it.uppercase(java.util.Locale.ROOT) }
            .filterNot { it in LiveCountries.REMOVED }
            .forEach { migratedChoices.putIfAbsent(it, false) }
        val migratedCategories = hiddenCategoryIds
            .map { if (it == "religious") LiveCategory.ISLAMIC.key else it }
            .toSet()
        return copy(
            hiddenCountryCodes = emptySet(),
            hiddenCategoryIds = migratedCategories,
            countryChoices = migratedChoices,
            policyVersion = POLICY_VERSION,
        )
    }

    /**
     * Replaces hidden network ids that appear in [renames] with their new ids;
     * returns this state unchanged when none of them is renamed.
     */
    fun withNetworkRenames(renames: Map<String, String>) =
        if (renames.isEmpty() || hiddenNetworkIds.none(renames::containsKey)) this
        else copy(
            hiddenNetworkIds = hiddenNetworkIds.mapTo(mutableSetOf()) { renames[it] ?: it },
        )

    fun migrated(renames: Map<String, String>): LiveUserState {
        if (renames.isEmpty()) return this
        // Only the part after an "iptv:" prefix is looked up in renames, and a hit always comes
        // back with the prefix. For example, "iptv:abc" with abc→xyz becomes "iptv:xyz", and ids
        // with no rename stay as they are.
        fun moveId(id: String) = renames[id.removePrefix("iptv:")]?.let { "iptv:$it" } ?: id
        // distinct() is needed because two old ids can be renamed to the same new id. The first
        // position wins, so favorite and recent order is kept.
        return copy(
            favoriteLiveChannelIds = favoriteLiveChannelIds
                .map(::moveId)
                .distinct(),
            hiddenLiveChannelIds = hiddenLiveChannelIds.mapTo(mutableSetOf(), ::moveId),
            recentLiveChannelIds = recentLiveChannelIds
                .map(::moveId)
                .distinct(),
        )
    }
}
