package com.elvarex.cloudstream3.contentlayer.regional

/**
 * Turns a stated production country into [ArabCountry] values.
 *
 * A statement may name one country, several joined by separators, or use an
 * English name; comparisons are done on a single folded form.
 */
object ProductionCountry {
    /** Harakat, superscript alef and tatweel — stripped for folding. */
    private val diacritics = Regex("[\u064b-\u0652\u0670\u0640]")

    /** Characters that join several countries into one statement. */
    private val separators = Regex("\\s*(?:[,\u060c/|;+&]|\\s-\\s|\\s\u0648\\s)\\s*")

    /**
     * Arabic nationality adjectives, in folded form, mapped to their countries.
     */
    private val nationalities: Map<String, ArabCountry> = mapOf(
        "قطري" to ArabCountry.QATAR,
        "كويتي" to ArabCountry.KUWAIT,
        "سعودي" to ArabCountry.SAUDI,
        "اماراتي" to ArabCountry.UAE,
        "بحريني" to ArabCountry.BAHRAIN,
        "عماني" to ArabCountry.OMAN,
        "مصري" to ArabCountry.EGYPT,
        "سوري" to ArabCountry.SYRIA,
        "لبناني" to ArabCountry.LEBANON,
        "عراقي" to ArabCountry.IRAQ,
        "اردني" to ArabCountry.JORDAN,
        "فلسطيني" to ArabCountry.PALESTINE,
        "يمني" to ArabCountry.YEMEN,
        "مغربي" to ArabCountry.MOROCCO,
        "جزائري" to ArabCountry.ALGERIA,
        "تونسي" to ArabCountry.TUNISIA,
        "ليبي" to ArabCountry.LIBYA,
        "سوداني" to ArabCountry.SUDAN,
    )

    /** Folded spellings that name the Arabic language. */
    private val arabicLanguage = setOf("العربيه", "عربي", "عربيه", "arabic")

    /**
     * True when any of the stated languages is Arabic.
     */
    fun isArabicLanguage(stated: String?): Boolean {
        if (stated == null) return false
        // Separated the same way countries are: a title can carry two languages.
        val words = fold(stated).split(separators)
        // The text is folded before splitting, so "العربية" becomes "العربيه" and matches. Each
        // part is trimmed again before lookup.
        return words.any { it.trim() in arabicLanguage }
    }

    /**
     * Resolves an Arab nationality adjective to its country, ignoring a leading
     * definite article and a feminine ending.
     * @return null for anything that is not an Arab nationality.
     */
    fun fromNationality(adjective: String?): ArabCountry? {
        if (adjective == null) return null
        // Folding comes first so ة is already ه and hamza alefs are plain: "السعودية" folds to
        // "السعوديه", loses "ال" to give "سعوديه", then loses "ه" to give "سعودي".
        val stem = fold(adjective)
            .removePrefix("ال")
            // The feminine ending ة has been folded to ه.
            .removeSuffix("ه")
            .trim()
        return nationalities[stem]
    }

    /**
     * The Arab countries this statement names. Empty when it names none.
     */
    fun parse(stated: String?): List<ArabCountry> {
        val whole = stated?.trim().orEmpty()
        // Null or blank input yields an empty list without any lookup.
        if (whole.isEmpty()) return emptyList()

        // Whole-phrase lookup first, before splitting on separators.
        ArabCountry.fromStatedName(whole)?.let { return listOf(it) }

        // Splits the raw text; fromStatedName folds each part. Unknown parts are dropped and
        // repeats removed in first-mention order: "قطر، الكويت / قطر" gives [QATAR, KUWAIT].
        return whole.split(separators)
            .mapNotNull { part ->
                val trimmed = part.trim()
                // A leading separator, or two in a row, leave empty parts, which are skipped.
                if (trimmed.isEmpty()) null else ArabCountry.fromStatedName(trimmed)
            }
            .distinct()
    }

    /**
     * Lowercases and strips everything that varies in how a name is written — harakat,
     * tatweel, the alef forms, and the end-letter pairs — so one country compares equal
     * however it happened to be spelled.
     */
    fun fold(value: String): String = value
        .lowercase()
        .replace(diacritics, "")
        .replace(Regex("[\u0623\u0625\u0622\u0671]"), "\u0627")
        .replace('\u0629', '\u0647')
        .replace('\u0649', '\u064a')
        // Runs of whitespace and full stops collapse to a single space.
        .replace(Regex("[\\s.]+"), " ")
        .trim()
}
