/*
 * Flags live channels as adult from a source flag, category names, blocklist reasons, or text
 * found in names, network, owners and stream titles. isAdult checks the flag, categories and
 * blocklist first and returns true at the first hit. All text goes through isAdultText, which
 * tries the Latin and Arabic patterns.
 */
package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Adult/NSFW channel detection for the live section: xxx/adult/18+/porn and localized terms
 * (e.g. Arabic). Latin terms require word boundaries.
 */
object LiveAdultFilter {
    /**
     * Compared with lowercased categories, so "XXX" matches but "Adults" does not.
     */
    private val CATEGORIES = setOf("xxx", "adult")

    /**
     * The lookarounds need no letter or digit on either side, so "sexy" matches but "Middlesex"
     * does not.
     */
    private val LATIN = Regex(
        "(?iu)(?<![\\p{L}\\p{Nd}])(xxx|porn\\w*|adults?|adulte?s?|adultos?|18\\s*\\+|\\+\\s*18|sex|sexy|sexo|sexe|" +
            "erotic\\w*|erotik\\w*|érotique|erótic\\w*|hot\\s?cam\\w*|brazzers|playboy|hustler|penthouse|" +
            "redlight|red\\s+light|x-?rated|nsfw|dorcel|private\\s+tv|charme\\s+tv)(?![\\p{L}\\p{Nd}])"
    )

    // Arabic terms: للكبار (for adults), اباحي/إباحي/اباحيه/إباحية/اباحية, سكس, جنسي, الجنس, بورنو.
    private val ARABIC = Regex(
        "(للكبار|اباحي|إباحي|اباحيه|إباحية|اباحية|سكس|جنسي|الجنس|بورنو)"
    )

    fun isAdultText(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        return LATIN.containsMatchIn(text) || ARABIC.containsMatchIn(text)
    }

    fun isAdult(
        name: String,
        altNames: List<String> = emptyList(),
        categories: List<String> = emptyList(),
        sourceFlag: Boolean = false,
        blocklistReasons: Collection<String> = emptyList(),
        network: String? = null,
        owners: List<String> = emptyList(),
        streamTitles: List<String> = emptyList(),
    ): Boolean {
        if (sourceFlag) return true
        if (categories.any { it.lowercase() in CATEGORIES }) return true
        if (blocklistReasons.any { it.equals("nsfw", ignoreCase = true) }) return true
        // A null network, like blank text, is never counted as adult.
        if ((listOf(name, network) + altNames + owners + streamTitles).any(::isAdultText)) return true
        return false
    }
}
