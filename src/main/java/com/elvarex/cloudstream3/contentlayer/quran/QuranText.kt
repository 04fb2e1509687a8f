/*
 * Turns surah names and user queries into comparable strings and rates how well a name matches a
 * query. normalize unifies case, Arabic marks and letter variants, digits and Latin accents;
 * coreWords splits that result, drops filler words and the article, and folds Latin vowel
 * spellings; skeleton reduces the joined core words to consonants; score tries containment of core
 * text first, then containment of skeletons. The object holds no mutable state, so calls need no
 * order.
 */
package com.elvarex.cloudstream3.contentlayer.quran

/**
 * Turns surah names (any transliteration, Arabic script, or full titles
 * like "Surat Al-Fajr (The Dawn)") into a comparable form. Vowels and doubled
 * letters are treated as noise in the skeleton because transliterations
 * disagree on them.
 */
object QuranText {
    private val arabicMarks = Regex("[\u0610-\u061A\u064B-\u065F\u0670\u06D6-\u06ED\u0640]") // tashkeel, tatweel

    private const val CUT = 2
    private const val PART = 1
    private val nonWord = Regex("[^\\p{L}\\p{Nd}]+")

    // Words that signal "this is a surah name", never the name itself.
    private val arabicFillers = setOf("سوره", "سورة")
    private val latinFillers = setOf("surah", "surat", "sura", "sourate", "suratul")

    private val latinFold = mapOf(
        'á' to 'a', 'à' to 'a', 'â' to 'a', 'ä' to 'a', 'ā' to 'a',
        'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e',
        'í' to 'i', 'ì' to 'i', 'î' to 'i', 'ï' to 'i', 'ī' to 'i',
        'ó' to 'o', 'ò' to 'o', 'ô' to 'o', 'ö' to 'o',
        'ú' to 'u', 'ù' to 'u', 'û' to 'u', 'ü' to 'u', 'ū' to 'u',
        'ç' to 'c', 'ñ' to 'n', 'ṣ' to 's', 'ḥ' to 'h', 'ṭ' to 't', 'ḍ' to 'd', 'ẓ' to 'z',
    )

    /** Lowercased, diacritic-free, unified script, digits unified to ASCII, non-word runs turned into spaces. */
    fun normalize(text: String): String {
        val sb = StringBuilder(text.length)
        // Lowercasing comes first because latinFold only has lowercase keys; marks are stripped
        // before mapping, so an alef carrying a vowel mark still reaches the alef-form branch.
        val stripped = arabicMarks.replace(text.lowercase(), "")
        for (c in stripped) {
            val mapped = when {
                c == ' ' -> ' '
                // Arabic-Indic and Extended Arabic-Indic digits → ASCII
                c in '\u0660'..'\u0669' -> ('0' + (c - '\u0660'))
                c in '\u06F0'..'\u06F9' -> ('0' + (c - '\u06F0'))
                // Alef forms → bare alef; ta marbuta → ha; ya forms unified; kaf unified (farsi keyboards)
                c == '\u0623' || c == '\u0625' || c == '\u0622' || c == '\u0671' -> 'ا'
                c == '\u0629' -> 'ه'
                c == '\u0649' || c == '\u064A' || c == '\u06CC' || c == '\u0626' -> 'ي'
                c == '\u06A9' || c == '\u0643' -> 'ك'
                c == '\u0624' -> 'و'
                else -> latinFold[c] ?: c
            }
            sb.append(mapped)
        }
        // Hyphens and brackets become spaces, so "Surat Al-Fajr (The Dawn)" becomes "surat al fajr
        // the dawn".
        return sb.toString().replace(nonWord, " ").trim()
    }

    /**
     * Salient words: the normalized words without filler words ("سوره", "surat")
     * and without the article. "Sura Al-Baqara" → ["baqara"].
     */
    fun coreWords(text: String): List<String> {
        // Empty input normalizes to "", which splits into one empty string that the next filter
        // removes, giving an empty list.
        return normalize(text).split(' ')
            .filter { it.isNotEmpty() }
            .filter { it !in arabicFillers && it !in latinFillers }
            // article: strip leading "ال"/"al"/"el" when a word follows it
            .map { word ->
                when {
                    // The length guard leaves a three-letter word such as "الم" whole.
                    word.length > 3 && word.startsWith("ال") -> word.substring(2)
                    // The third-letter check keeps words where "al" is part of the name:
                    // "alfatiha" becomes "fatiha", but "alimran" stays, since 'i' is a vowel.
                    word.length > 4 && (word.startsWith("al") || word.startsWith("el")) &&
                        !"aeiou".contains(word[2]) -> word.substring(2)
                    else -> word
                }
            }
            .filter { it != "al" && it != "el" && it != "ال" }
            .map { if (it.first() in 'a'..'z') foldLatin(it) else it }
    }

    /** "ee"→"i", "oo"→"u", "ou"→"u", "aa"→"a", trailing "y"→"i". */
    private fun foldLatin(word: String): String {
        var w = word
        w = w.replace("ee", "i")
        w = w.replace("oo", "u").replace("ou", "u").replace("aa", "a")
        // The length guard keeps two-letter words such as "ay" unchanged.
        if (w.length > 2 && w.endsWith('y')) w = w.dropLast(1) + "i"
        return w
    }

    /** Consonant skeleton of the joined salient words: bismillah→bsmlh. */
    fun skeleton(text: String): String {
        val joined = coreWords(text).joinToString("")
        val sb = StringBuilder()
        for (c in joined) {
            // A repeat is compared with the last kept consonant, so vowels in between do not block
            // collapsing. Trace "bismillah": b, s, m, then l, the second l is dropped, h follows,
            // giving "bsmlh".
            if (sb.isEmpty() || sb.last() != c) {
                val vowelLike = "aeiouy".contains(c) ||
                    c == '\u0627' || c == '\u0648' || c == '\u064A'
                if (!vowelLike) sb.append(c)
            }
        }
        return sb.toString()
    }

    // ---- scoring ----

    /**
     * How well surah name `name` matches the query `query`:
     * - CUT: the query's core words appear inside the name's core words, or the
     *   normalized query (without spaces) appears inside the normalized name.
     * - PART: the query's skeleton (at least 3 letters) appears inside the name's skeleton.
     * - NONE: unrelated.
     */
    fun score(name: String, query: String): Int {
        val core = coreWords(query).joinToString("")
        // A query made only of fillers or articles scores zero.
        if (core.isEmpty()) return 0
        val nameCore = coreWords(name).joinToString("")
        if (nameCore.contains(core) || normalize(name).replace(" ", "")
                .contains(normalize(query).replace(" ", ""))) return CUT

        val coreSkel = skeleton(query)
        // The three-letter minimum stops a one- or two-consonant skeleton from matching almost any
        // name.
        if (coreSkel.length >= 3 && skeleton(name).contains(coreSkel)) return PART

        return NONE
    }

    private const val NONE = 0
}
