package com.elvarex.cloudstream3.ui.wolf.live

/**
 * The curation engine: rules applied to a [LiveIndex] that drop removed countries, bare-IP
 * streams and excluded religious channels, fix up categories and normalize networks.
 */
object LiveIndexPolicy {

    /**
     * The number of curation RULES this code applies.  Stored as [LiveIndex.rules] so an index
     * curated by the current rules can be recognised.
     */
    const val RULES = 2


    /** Tallies of what [apply] dropped, and why. */
    class Counts {
        var bareIpStreams = 0
        var removedCountry = 0
        var religiousExcluded = 0
        var noStreamLeft = 0
    }

    /**
     * Applies the current rules to [index], counting what was dropped into [counts].
     */
    fun apply(
        index: LiveIndex,
        counts: Counts = Counts(),
    ): LiveIndex {
        // Removed countries are dropped before channels are mapped, so network names are built
        // only from countries that stay in the index.
        val countries = index.countries.filterKeys { it !in LiveCountries.REMOVED }
        val channels = index.channels.mapNotNull { channel(it, countries, counts) }

        // An index these rules did not change is returned as-is.
        if (channels == index.channels && countries == index.countries &&
            index.rules == RULES
        ) {
            return index
        }
        return index.copy(
            channels = channels,
            countries = countries,
            rules = RULES
        )
    }

    /**
     * Maps each network id of [old] to the network id its channels carry in [new].  Empty when
     * there is no [old] index.
     */
    fun networkRenames(old: LiveIndex?, new: LiveIndex): Map<String, String> {
        if (old == null) return emptyMap()

        // With duplicate channel ids, the last one wins.
        val now = new.channels.associate { it.id to it.networkId }
        val seen = old.channels.mapNotNull {
            val before = it.networkId ?: return@mapNotNull null
            // Channels with no old network, or missing from [new], are skipped. A channel that
            // lost its network in [new] is skipped too.
            val after = now[it.id] ?: return@mapNotNull null

            // Ids that stayed the same are left out, so the map holds only real renames.
            if (before == after) null else before to after
        }

        // Per old id, the new id that the most of its channels moved to.
        return seen.groupBy({ it.first }, { it.second })
            .mapValues { (_, targets) -> targets.groupingBy { it }.eachCount().maxBy { it.value }.key }
    }

    private fun channel(
        c: LiveChannel,
        countries: Map<String, String>,
        counts: Counts,
    ): LiveChannel? {
        // Checked first, so a dropped channel is counted once, under removedCountry, and never
        // also under bareIpStreams or noStreamLeft.
        if (c.country in LiveCountries.REMOVED) {
            counts.removedCountry++
            return null
        }

        val streams = c.streams.filterNot { LiveStreams.isBareIp(it.url) }
        // Counts only the streams removed here. A channel with three streams, two of them bare-IP,
        // adds 2.
        counts.bareIpStreams += c.streams.size - streams.size

        if (streams.isEmpty()) {
            counts.noStreamLeft++
            return null
        }

        // The classifier runs only on channels that still have a stream, so a channel with no
        // streams left never counts as religiousExcluded.
        val verdict = LiveReligion.classify(c.name, c.altNames, listOfNotNull(c.network), c.categories, c.country)
        if (verdict == LiveReligion.Verdict.EXCLUDED) {
            counts.religiousExcluded++
            return null
        }

        // The religious categories are decided by the classifier's verdict alone.
        var categories = c.categories.filter { it != "religious" && it != LiveCategory.ISLAMIC.key }
        if (verdict == LiveReligion.Verdict.ISLAMIC) {
            // For example, ["news", "religious", "other"] with an ISLAMIC verdict becomes
            // ["islamic", "news"].
            categories = listOf(LiveCategory.ISLAMIC.key) + categories.filter { it != LiveCategory.OTHER.key }
        } else if (categories.isEmpty()) {
            // A channel left with no category after stripping the religious ones falls back to
            // "other".
            categories = listOf(LiveCategory.OTHER.key)
        }

        val normalized = LiveNetworks.normalize(
            c.network,
            c.country,
            c.country?.let { countries[it] }
        )

        val result = c.copy(
            categories = categories,
            network = normalized?.name,
            networkId = normalized?.id,
            streams = streams,
        )

        // The original instance is kept when nothing changed.
        return if (result == c) c else result
    }


}
