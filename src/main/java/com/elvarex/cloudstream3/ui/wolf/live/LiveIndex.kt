package com.elvarex.cloudstream3.ui.wolf.live

/**
 * The compiled IPTV catalog: every channel, the country names and the curation state it was
 * built with.
 */
data class LiveIndex(
    val version: Int = 1,
    val builtAt: Long = 0L,
    val source: String = "iptv-org",
    val channels: List<LiveChannel> = emptyList(),
    /** country code -> display name, so the picker can show what a 2-letter code means */
    val countries: Map<String, String> = emptyMap(),
    val renames: Map<String, String> = emptyMap(),
    /** how many streams / channels this build refused to ship, and why */
    val stats: LiveImportStats = LiveImportStats(),

    /** how many curation rules ([LiveIndexPolicy.RULES]) this index was last curated with */
    val rules: Int = 0
) {
    /**
     * Matches the default of [version]; an index built by this code always carries this schema
     * number unless it sets another.
     */
    companion object {
        /** The schema this build understands. */
        const val VERSION = 1
    }

}
