package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Conservative XMLTV↔channel matcher. Only unambiguous matches are accepted: when several
 * channels share a key, no EPG is attached rather than the wrong one.
 */
class EpgMatcher(channels: List<LiveChannel>) {
    private val byIdCountry = HashMap<String, MutableSet<String>>()  // key|country -> guide ids
    private val byName = HashMap<String, MutableSet<String>>()       // nameKey -> guide ids
    private val countryOf = HashMap<String, String?>()               // guide id -> country lower

    init {
        for (channel in channels) {
            val country = channel.country?.lowercase()
            countryOf[channel.id] = country
            val cc = country ?: ""
            // The source id without its last dot-suffix is used as an exact key.
            val tvgId = channel.sourceId.substringBeforeLast('.', channel.sourceId)
            for (k in keys(tvgId)) {
                byIdCountry.getOrPut("$k|$cc") { HashSet() }.add(channel.id)
            }
            val names = listOf(channel.name) + channel.altNames
            val nameKeys = names.flatMap { keys(it) }
            for (k in nameKeys) {
                // Name keys share the key|country map with id keys, so an id and a name that
                // reduce to the same key make that key ambiguous.
                byIdCountry.getOrPut("$k|$cc") { HashSet() }.add(channel.id)
                byName.getOrPut(k) { HashSet() }.add(channel.id)
            }
        }
    }

    fun match(channel: XmltvParser.Channel): String? {
        // Drop a leading "XX:" prefix; a trailing two-letter ".xx" on the id is the country.
        val id = Regex("^[A-Z]{2}:\\.?").replace(channel.id, "")
        // For example, "BBCOne.uk" gives country "uk". Any other suffix, or no dot at all, leaves
        // country null.
        val country = id.substringAfterLast('.', "").lowercase().takeIf { it.length == 2 && it.all(Char::isLetter) }
        val idKey = id.substringBeforeLast('.', id)
        val names = channel.names.map { Regex("^[A-Z]{2}:\\s*").replace(it, "") }
        if (country != null) {
            // Strict: any key + the id's country.
            for (k in keys(idKey) + names.flatMap { keys(it) }) {
                // When a key belongs to several channels, singleOrNull gives null and the next key
                // is tried.
                byIdCountry["$k|$country"]?.singleOrNull()?.let { return it }
            }
        }
        // Loose fallback: name match restricted by country when known.
        for (k in keys(idKey) + names.flatMap { keys(it) }) {
            val cands = byName[k] ?: continue
            // With a known country, channels that have no country are excluded.
            val filtered = if (country != null) cands.filter { countryOf[it] == country } else cands.toList()
            if (filtered.size == 1) return filtered[0]
        }
        return null
    }

    companion object {
        private val suffix = Regex("(hd|fhd|uhd|sd|4k)$")

        fun key(raw: String): String? {
            // For example, "AT&T Sports HD" gives "atandtsportshd" and then "atandtsports". A
            // blank or all-symbol input gives null.
            val k = raw.lowercase().replace("&", "and").replace(Regex("""[^\p{L}\p{Nd}]"""), "").replace(suffix, "")
            return k.ifEmpty { null }
        }

        /** Primary key plus a "tv"/"channel"-stripped variant. */
        fun keys(raw: String): List<String> {
            val k = key(raw) ?: return emptyList()
            // For example, "discoverychannel" gives "discovery" and "foochanneltv" gives "foo".
            // "mtv" would give "m", which is shorter than three characters and is dropped.
            val base = k.removeSuffix("tv").removeSuffix("channel")
            return listOfNotNull(k, base.takeIf { it.length >= 3 && it != k })
        }
    }
}
