package com.elvarex.cloudstream3.contentlayer.normalize

/**
 * Deterministic title normalization. Pure functions only.
 */
object TitleNormalizer {

    /**
     * This matches non-letters of any script, so Arabic letters survive when it is reused in
     * normalizeArabic.
     */
    private val latinNoise = Regex("[^\\p{L}\\p{Nd}]+")
    private val arabicDiacritics = Regex("[\\u064B-\\u065F\\u0670\\u0640]") // harakat + tatweel
    /**
     * Only 1900–2099 inside (), [] or full-width parens counts, so "Dune 2021" without brackets
     * keeps its year in the title.
     */
    private val yearInParens = Regex("[\\(\\[（]\\s*((?:19|20)\\d{2})\\s*[\\)\\]）]")
    /**
     * The pattern is anchored, so at most one leading article is removed.
     */
    private val leadingArticles = Regex("^(the|a|an|انمي|أنمي|anime)\\s+", RegexOption.IGNORE_CASE)

    /**
     * Match-key folding for Arabic title comparison: Persian letter shapes fold
     * to their Arabic base letters, and Arabic-Indic and Persian digits collapse
     * to ASCII.
     */
    private val arabicMatchFolds: Map<Char, Char> = buildMap {
        put('\u06A4', 0x0641.toChar()) // ڤ
        put('\u06AF', 0x0643.toChar()) // گ
        put('\u06A9', 0x0643.toChar()) // ک
        put('\u06CC', 0x064A.toChar()) // ی
        put('\u067E', 0x0628.toChar()) // پ
        put('\u0686', 0x062C.toChar()) // چ
        put('\u06BE', 0x0647.toChar()) // ھ
        put('\u06C0', 0x0647.toChar()) // ۀ
        put('\u0671', 0x0627.toChar()) // ٱ
        (0..9).forEach { i ->
            put('\u0660' + i, ('0' + i))
            put('\u06F0' + i, ('0' + i))
        }
    }

    /** Romanization fold: vowel groups uu/ou/oo collapse to a single vowel. */
    fun romajiFold(key: String?): String? =
        if (key.isNullOrBlank()) null
        else key.replace("uu", "u").replace("ou", "o").replace("oo", "o")

    fun stripYear(title: String): Pair<String, Int?> {
        val m = yearInParens.find(title)
        val year = m?.groupValues?.getOrNull(1)?.toIntOrNull()
        // Every copy of the matched text is blanked, so "Dune (2021)" gives ("Dune", 2021).
        return (m?.let { title.replace(it.value, " ") } ?: title).trim() to year
    }

    /** Latin/transliterated script: long-vowel collapse + lowercase + noise strip. */
    fun normalizeLatin(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var s = raw.trim().lowercase()
        s = leadingArticles.replace(s, "")
        // Macron vowels fold so "Shōnen" and "Shonen" give the same key.
        s = s.replace('\u014D', 'o').replace('\u016B', 'u').replace('\u0101', 'a')
            .replace('\u012B', 'i').replace('\u0113', 'e')
            .replace(":", " ").replace("-", " ").replace("_", " ")
        s = latinNoise.replace(s, " ")
        return s.replace(Regex("\\s+"), " ").trim().takeIf { it.isNotBlank() }
    }

    /** Arabic script: diacritics stripped, letter variants folded, noise stripped. */
    fun normalizeArabic(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var s = arabicDiacritics.replace(raw.trim(), "")
        // Folding runs before article stripping, so articles are matched in their folded spelling.
        s = s.replace('\u0623', '\u0627').replace('\u0625', '\u0627')
            .replace('\u0622', '\u0627').replace('\u0629', '\u0647')
            .replace('\u0649', '\u064A').replace('\u0624', '\u0648')
            .replace('\u0626', '\u064A')
        s = leadingArticles.replace(s, "")
        s = latinNoise.replace(s, " ")
        return s.replace(Regex("\\s+"), " ").trim().takeIf { it.isNotBlank() }
    }

    /** Match-key fold for Arabic comparison. */
    fun arabicMatchKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        // When there is nothing to fold, the input string is returned as is.
        if (key.none { it in arabicMatchFolds }) return key
        return buildString { for (ch in key) append(arabicMatchFolds[ch] ?: ch) }
    }

    fun containsArabic(raw: String?): Boolean =
        !raw.isNullOrBlank() && raw.any { it.code in 0x0600..0x06FF }

    /** Provider raw title → (display, latinKey?, arabicKey?) with script separation. */
    fun classifyTitle(raw: String?): Triple<String?, String?, String?> {
        if (raw.isNullOrBlank()) return Triple(null, null, null)
        val (core, _) = stripYear(raw)
        // Any Arabic character makes the whole title Arabic, and the display and Latin key are
        // then null.
        return if (containsArabic(core)) {
            Triple(null, null, normalizeArabic(core))
        } else {
            val latin = normalizeLatin(core)
            Triple(latin, latin, null)
        }
    }

    /**
     * An explicit year wins even when the title carries a different one.
     */
    fun extractYear(rawTitle: String?, explicitYear: Int?): Int? =
        explicitYear ?: rawTitle?.let { stripYear(it).second }
}
