package com.elvarex.cloudstream3.ui.wolf.live

// Classifies channels for the Islamic category. A channel qualifies when its source category is
// religious/Islamic or its names carry an Islamic marker; it is then excluded if any name also
// carries another-faith marker or the channel is not from a Gulf country.
object LiveReligion {

    /**
     * NONE means no religious signal was found. EXCLUDED means the channel matched but was
     * rejected by the other-faith or Gulf check.
     */
    enum class Verdict { NONE, ISLAMIC, EXCLUDED }

    /** Classify one channel. [name], [altNames] and [owners] are folded and matched together as one
     * text; [categories] are the source category keys. */
    fun classify(
        name: String,
        altNames: List<String>,
        owners: List<String>,
        categories: List<String>,
        country: String?,
    ): Verdict {
        // Names are matched as one space-joined string. The trailing space lets markers that end
        // in a space still match at the very end of the text.
        val norm = LiveText.fold((listOf(name) + altNames + owners).joinToString(" ")) + " "
        // A source category of "religious" or the Islamic key qualifies the channel even when no
        // name carries a marker.
        val sourceReligious = categories.any {
            it.equals(SOURCE_RELIGIOUS, ignoreCase = true) || it.equals(LiveCategory.ISLAMIC.key, ignoreCase = true)
        }
        // The Latin pattern is lowercase with no ignore-case flag, so it matches only text that
        // fold leaves lowercase.
        val hasIslam = islamicLatin.containsMatchIn(norm) || islamicArabic.any { norm.contains(it) }
        if (!sourceReligious && !hasIslam) return Verdict.NONE
        // A channel that also names another faith is not a clean Islamic channel.
        if (otherFaith.containsMatchIn(norm) || otherFaithArabic.any { norm.contains(it) }) return Verdict.EXCLUDED
        // Only channels from Gulf countries are classed as Islamic.
        if (country !in LiveCountries.GULF) return Verdict.EXCLUDED
        // This is reached only for a country in GULF. A null country is excluded above.
        return Verdict.ISLAMIC
    }

    /**
     * Compared case-insensitively against each source category key.
     */
    private const val SOURCE_RELIGIOUS = "religious"

    // Latin Islamic markers, matched as whole words.
    private val islamicLatin =
        Regex("\\b(quran|qur'?an|koran|coran|sunnah?|islam|islamic|islamique|islamica|iqraa?|hadith|tafsir|azan|adhan|muslim)\\b")
    // Arabic Islamic markers, matched as substrings of the folded text.
    private val islamicArabic = listOf("قران", "اسلام", "السنه النبويه", "اقرا ")

    // Latin other-faith markers, matched as whole words (\w* covers suffixes).
    private val otherFaith = Regex(
        "\\b(christ\\w*|church\\w*|gospel|bible|jesus|catholic\\w*|orthodox|coptic|evangel\\w*|" +
            "ministries|adventist|baptist|pentecost\\w*|apostolic|lutheran|methodist|messianic|" +
            "hindu\\w*|sikh\\w*|gurbani|buddh\\w*|jewish|torah|judaism|mormon|krishna|bhakti|" +
            "sat-?7|daystar|ewtn|3abn|trinity broadcasting|god tv)\\b",
    )
    // Arabic other-faith markers, matched as substrings.
    private val otherFaithArabic =
        listOf("مسيح", "كنيس", "انجيل", "قبطي")

}
