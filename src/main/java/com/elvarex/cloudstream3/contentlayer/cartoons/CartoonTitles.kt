package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * Folds away the dressing providers put around a title, so the same cartoon reduces to the
 * same words no matter which site holds it.
 */
object CartoonTitles {

    /** Fewest letters a key needs before it may be matched at all. */
    private const val MIN_LETTERS = 4

    /** Tashkeel, tatweel, the superscript alef and the bidi marks providers paste in. */
    private val diacritics = Regex("[\\u064B-\\u065F\\u0670\\u0640\\u200B-\\u200F\\u2066-\\u2069]")
    /**
     * Anything but letters, digits and whitespace becomes a space, so "tom&jerry" folds to "tom
     * jerry".
     */
    private val punctuation = Regex("[^\\p{L}\\p{N}\\s]")
    private val spaces = Regex("\\s+")
    /**
     * Only four-digit 19xx or 20xx tokens count, e.g. "1994" but not "94" or "2105".
     */
    private val year = Regex("^(?:19|20)\\d{2}$")

    /** Words that describe the release rather than the work. */
    private val DESCRIPTORS = setOf(
        "مسلسل", "مسلسلات", "كرتون", "كارتون", "انمي", "فيلم", "افلام", "مدبلج",
        "مدبلجه", "مدبلجين", "بالعربي", "بالعربيه", "عربي", "كامل", "كامله",
        "dubbed", "arabic", "cartoon", "anime",
    )

    /** Marks where the work ends and a season or part begins. */
    private val SEASON_WORDS = setOf("الموسم", "موسم", "الجزء", "جزء", "season", "part")

    /** Marks where a concrete episode begins. */
    private val EPISODE_WORDS = setOf("الحلقه", "حلقه", "episode")

    /** Words too common to identify a work on their own. */
    private val GENERIC = setOf(
        "مغامرات", "حكايات", "ابطال", "عالم", "قصه", "قصص", "اسطوره", "مدينه",
    )

    /** Lowercased, without diacritics, with Arabic letter variants unified and punctuation turned into single spaces. */
    fun fold(raw: String): String =
        raw.lowercase()
            .replace(diacritics, "")
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا')
            .replace('ة', 'ه')
            .replace('ى', 'ي')
            .replace('ؤ', 'و').replace('ئ', 'ي')
            .replace(punctuation, " ").replace(spaces, " ").trim()

    /**
     * The identity titles are compared on: the folded words before any episode marker (and,
     * for a series, before any season marker), without descriptors, with the first year pulled
     * out as the title year.
     */
    fun key(raw: String, series: Boolean = true): Key {
        var tokens = fold(raw).split(' ').filter(String::isNotEmpty)
        // A marker at index 0 is ignored, as is a missing one (-1), so a title starting with
        // "episode" is not cut to nothing.
        tokens.indexOfFirst(EPISODE_WORDS::contains).takeIf { it > 0 }?.let { tokens = tokens.take(it) }
        if (series) tokens.indexOfFirst(SEASON_WORDS::contains).takeIf { it > 0 }?.let { tokens = tokens.take(it) }

        // Only the first year token becomes the title year; later ones stay as words.
        var titleYear: Int? = null
        // Years are pulled out after truncation, so a year that follows an episode or season
        // marker is never seen.
        tokens = tokens.filter { token ->
            if (year.matches(token) && titleYear == null) {
                titleYear = token.toInt()
                false
            } else {
                token !in DESCRIPTORS
            }
        }

        // A detached "و" is glued to the word after it, so "و القطه" and "والقطه" agree.
        val units = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            // A trailing "و" with no following word stays a unit of its own.
            if (tokens[i] == "و" && i + 1 < tokens.size) {
                units += "و" + tokens[i + 1]
                i += 2
            } else {
                units += tokens[i]
                i++
            }
        }

        // This runs after gluing, so "و" + "القطه" becomes "والقطه" and then "وقطه", matching a
        // title written "والقطه".
        val folded = units.map(::spellingForm)

        return Key(folded.joinToString(" "), titleYear)
    }

    /**
     * Drops the definite article (also after "و") from long enough words and writes a final
     * alef as "ه", so common spelling variants of one word agree.
     */
    private fun spellingForm(word: String): String {
        var form = word
        // The length floors leave at least two letters, e.g. "القطه" becomes "قطه" while the
        // three-letter "الم" is kept.
        if (form.startsWith("ال") && form.length >= 4) {
            form = form.substring(2)
        } else if (form.startsWith("وال") && form.length >= 5) {
            form = "و" + form.substring(3)
        }
        // Since fold already turned "ة" into "ه", "دورا" and "دورة" both end as "دوره". Two-letter
        // words such as "ما" keep their alef.
        if (form.length >= 3 && form.endsWith('ا')) {
            return form.dropLast(1) + "ه"
        }
        return form
    }

    data class Key(val text: String, val titleYear: Int?) {
        /**
         * Whether the key is specific enough to match on: it has at least [MIN_LETTERS]
         * letters and at least one word that is not [GENERIC].
         */
        val matchable: Boolean
            get() {
                val words = text.split(' ').filter(String::isNotEmpty)
                // Letters are counted across all words, so "ab c" has 3 letters and is not
                // matchable. Empty text has no words.
                if (words.isEmpty() || text.count(Char::isLetter) < MIN_LETTERS) return false
                return words.any { it !in GENERIC }
            }
    }
}
