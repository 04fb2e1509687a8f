/*
 * Turns resolved Live text into display strings, falling back whenever a category, count or
 * country lookup gives nothing usable.
 */
package com.elvarex.cloudstream3.ui.wolf.live

/**
 * The labels the Live surface shows, resolved once.
 */
class LiveLabels(
    val arabic: Boolean,

    val favorites: String,
    val recent: String,
    val all: String,
    val countries: String,
    val networks: String,
    val unknownNetwork: String,

    val unstable: String,

    private val categoryNames: Map<LiveCategory, String>,
    private val channelCountFormat: String,
    private val countryNameOf: (String) -> String?,

    /** Format used for a count of exactly one; defaults to [channelCountFormat]. */
    private val oneChannelFormat: String = channelCountFormat,
) {

    /**
     * An unnamed category shows its raw key.
     */
    fun category(category: LiveCategory): String = categoryNames[category] ?: category.key

    fun channelCount(count: Int): String = String.format(
        if (count == 1) oneChannelFormat else channelCountFormat,
        count
    )

    fun country(code: String, sourceName: String?): String {
        // A lookup that is blank or just echoes the code, such as "de" for "DE", counts as no
        // name.
        val mapped = countryNameOf(code)?.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }

        // Preference order: the looked-up name, then the catalog's own name, then the bare code.
        return mapped ?: sourceName ?: code
    }


}
