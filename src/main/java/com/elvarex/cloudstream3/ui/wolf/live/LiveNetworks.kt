package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Network canonicalisation: turns raw network/owner strings into a [Network]
 * identity so differently spelled names of one network share one id.
 */
object LiveNetworks {
    data class Network(val name: String, val id: String)

    // Known aliases. Keys are the normalised (suffix-stripped, lowercased) form.
    private val aliases: Map<String, String> = mapOf(
        "shahid" to "MBC Group",
        "saudi tv" to "Saudi Broadcasting Authority",
        "abu dhabi media network" to "Abu Dhabi Media",
    )

    // Names that don't identify a real network.
    private val placeholders = setOf(
        "independent", "religious", "none", "n/a", "unknown", "various", "other",
    )

    private val parenthetical = Regex("""\s*\([^)]*\)\s*$""")

    /**
     * Trailing corporate suffixes. Stripped repeatedly, so "…, Inc., Ltd."
     * loses both. Dotted forms like "L.L.C." get their own alternatives.
     */
    private val legal = Regex(
        "[,\\s]+(inc\\.?|incorporated|llc\\.?|l\\.l\\.c\\.?|ltd\\.?|limited|corp\\.?|co\\.|fz[\\s-]?llc|s\\.a\\.?|gmbh|plc)$",
        RegexOption.IGNORE_CASE,
    )

    private val generic = Regex(
        "^(ministry|government|department|office) of\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Choose the network identity one channel belongs to, from its `network`
     * field first and then its `owners`. The first one that yields a real
     * identity wins, so a placeholder network doesn't sink a channel whose
     * owners name a real broadcaster.
     */
    fun pick(network: String?, owners: List<String>, country: String?, countryName: String?): Network? {
        /**
         * A null network is tried first but normalizes to null, so the owners decide.
         */
        for (name in listOf(network) + owners) {
            normalize(name, country, countryName)?.let { return it }
        }
        return null
    }

    /** Normalize one raw network/owner string to an identity, or null if it names no network. */
    @Suppress("ReturnCount")
    fun normalize(raw: String?, country: String?, countryName: String?): Network? {
        // Only the part before ';' counts.
        var out = raw?.substringBefore(';')?.trim().orEmpty()
        if (out.isEmpty()) return null
        // Only a trailing parenthetical goes, so "Rotana (Saudi Arabia)" becomes "Rotana".
        out = out.replace(parenthetical, "").trim()
        if (out.isEmpty()) return null

        // Repeat until stable so stacked suffixes all get peeled. Each peel
        // shortens the string, so this is bounded.
        while (true) {
            val next = out.replace(legal, "").trim()
            // Stop rather than peel a name down to nothing, keeping the last non-empty form.
            if (next == out || next.isEmpty()) break
            out = next
        }

        // Aliases are looked up after suffix stripping, so "Shahid, Inc." maps to "MBC Group".
        out = aliases[out.lowercase()] ?: out

        val lower = out.lowercase()
        // Checked after aliasing, so an alias can never resolve to a placeholder.
        if (lower in placeholders) return null

        // A generic government/ministry owner can't be grouped by name alone,
        // so qualify it by its country.
        if (generic.containsMatchIn(out) && country != null) {
            // "Ministry of Information" with country "SA" and no countryName gives "Ministry of
            // Information (SA)", with an id ending "-sa".
            return Network("$out (${countryName ?: country})", "${LiveIds.slug(out)}-${country.lowercase()}")
        }

        // A name whose slug is empty yields no network at all.
        return Network(out, LiveIds.slug(out).ifEmpty { return null })
    }
}
