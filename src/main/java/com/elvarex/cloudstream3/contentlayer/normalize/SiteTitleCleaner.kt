package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Cleaning for site titles and URL seasons. Site titles carry leading
 * request verbs, classifier words, dub/sub tags, episode decorations and
 * season markers, and one title often mixes Arabic and Latin. [clean]
 * strips all of that and splits the survivors by script so each side can
 * be normalized on its own.
 */
object SiteTitleCleaner {

    private val whitespace = Regex("\\s+")
    private val diacritics = Regex("[\\u064B-\\u065F\\u0670\\u0640]")
    private val edgePunctuation = Regex("^[\\s\\p{P}\\p{S}]+|[\\s\\p{P}\\p{S}]+$")
    private val digits = Regex("\\d+")
    private val bareYear = Regex("(?:19|20)\\d{2}")

    private val articles = setOf("the", "a", "an")
    /** Short words that also appear in romanized titles; the shared-word
     *  count must not treat them as evidence of the same title. */
    private val slugStopWords = setOf("the", "and", "for")

    /**
     * Folds a single word for cue matching: lowercases, drops diacritics
     * and edge punctuation, and folds Arabic orthographic variants so
     * spelling-drifted cues still match. The returned string is a match
     * key, not display text.
     */
    private fun fold(word: String): String =
        word.lowercase()
            .replace(diacritics, "")
            .replace('أ', 'ا')
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ة', 'ه')
            .replace('ى', 'ي')
            .replace('ؤ', 'و')
            .replace('ئ', 'ي')
            .replace(edgePunctuation, "")

    /** Leading request verbs — zero title information. */
    private val leadingVerbs = setOf("مشاهده", "شاهد", "تحميل")

    /** Leading classifier words a site prefixes to the actual title. */
    private val kindWords = mapOf(
        "فيلم" to MediaKind.Movie,
        "فلم" to MediaKind.Movie,
        "افلام" to MediaKind.Movie,
        "movie" to MediaKind.Movie,
        "مسلسل" to MediaKind.TvSeries,
        "مسلسلات" to MediaKind.TvSeries,
        "برنامج" to MediaKind.TvSeries,
        "انمي" to MediaKind.Anime,
    )

    /** The token that opens an episode decoration. */
    private val episodeWords = setOf("الحلقه", "حلقه", "episode", "ep")

    /** Words that stand in for the episode number of the last episode. */
    private val lastEpisodeWords = setOf("الاخيره", "والاخيره")

    private val dubWords = setOf("مدبلج", "مدبلجه", "dubbed")
    private val subWords = setOf("مترجم", "مترجمه", "subbed")

    /** Site words that trail a title and carry no title information. */
    private val trailingNoise = setOf("اونلاين", "كامل", "كامله", "حصريا", "مجانا", "hd", "online", "full")

    /** Latin season marker; group 1 is the season number. */
    private val latinSeason = Regex("^s(\\d{1,2})$")

    /** Arabic season/part/cour markers followed by a number or ordinal. */
    private val seasonWords = setOf("الموسم", "موسم", "الجزء", "جزء", "season")

    /** Season words whose marker counts as a season read from the word alone. */
    private val seasonOnlyWords = setOf("الموسم", "موسم", "season")

    /** Written ordinals → season number. */
    private val ordinals = mapOf(
        "الاول" to 1, "الثاني" to 2, "الثالث" to 3, "الرابع" to 4, "الخامس" to 5,
        "السادس" to 6, "السابع" to 7, "الثامن" to 8, "التاسع" to 9, "العاشر" to 10,
    )

    /** Season words read by [arabicSeason]. */
    private val arabicSeasonWords = setOf("الموسم", "موسم")

    /** An episode word and its number written as one token; group 1 is the number. */
    private val fusedEpisode = Regex("^(?:الحلقه|حلقه|ep|e)(\\d+)$")

    /** Season named by the last path segment of [url]. */
    fun seasonFromUrl(url: String): Int? =
        seasonOfSlug(
            url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
        )

    /** Season written as a season word and a number or ordinal after the first word of [raw]. */
    fun arabicSeason(raw: String): Int? {
        val folded = raw.trim().split(whitespace).filter { it.isNotBlank() }.map(::fold)
        for (i in 1 until folded.size) {
            if (folded[i] !in arabicSeasonWords) continue
            val next = folded.getOrNull(i + 1) ?: continue
            val suffixed = folded.getOrNull(i + 2) == "عشر"
            next.toIntOrNull()?.let { return it }
            val number = if (suffixed && next == "الحادي") 1 else ordinals[next]
            if (number != null) {
                return if (suffixed) number + 10 else number
            }
        }
        return null
    }

    /** Season named by one of the last two path segments of an episode [url], the last first. */
    fun seasonFromEpisodeUrl(url: String): Int? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val segments = url.substringBefore('#').substringBefore('?').trimEnd('/')
            .substringAfter("://")
            .split('/')
            .drop(1)
            .takeLast(2)
            .reversed()
        for (segment in segments) {
            seasonOfSlug(segment)?.let { return it }
        }
        return null
    }

    /**
     * True when the last path segment of [url] names a title that shares no
     * word with [title] on every script both sides have.
     */
    fun urlNamesOtherTitle(url: String, title: SiteTitle): Boolean {
        val slug = percentDecode(
            url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
        ).replace('-', ' ').replace('_', ' ')
        if (slug.isBlank()) return false
        val other = clean(slug)
        val pairs = listOf(title.latin to other.latin, title.arabic to other.arabic)
            .map { (mine, theirs) -> slugWords(mine) to slugWords(theirs) }
            .filter { (mine, theirs) -> mine.isNotEmpty() && theirs.isNotEmpty() }
        return pairs.isNotEmpty() && pairs.all { (mine, theirs) -> (mine intersect theirs).isEmpty() }
    }

    /**
     * Cuts the series title and the episode decoration off an episode's
     * [raw] name. Returns what remains, null when nothing remains, or [raw]
     * itself when no series title is found before a decoration.
     */
    fun episodeName(raw: String?, series: SiteTitle): String? {
        if (raw.isNullOrBlank()) return raw
        val words = raw.trim().split(whitespace).filter { it.isNotBlank() }
        val folded = words.map(::fold)
        val titles = listOf(
            series.latin to TitleNormalizer::normalizeLatin,
            series.arabic to TitleNormalizer::normalizeArabic,
        )
        for ((title, normalize) in titles) {
            val titleWords = title?.split(' ')
                ?.filter { it.isNotEmpty() && !latinSeason.matches(it) && it != "dub" }
            if (titleWords.isNullOrEmpty()) continue
            val start = folded.indices.firstOrNull { !isEpisodeDecoration(folded, it) } ?: continue
            var end = titleEnd(words, start, titleWords, normalize) ?: continue
            // Only a decorated name is cut; a bare title match is left alone.
            var decorated = folded.subList(0, start).any { it.isNotEmpty() }
            while (end < folded.size) {
                val word = folded[end]
                val next = folded.getOrNull(end + 1)
                end += when {
                    word.isEmpty() || word in subWords || word in dubWords -> 1
                    word in seasonWords && next != null &&
                        (next.toIntOrNull() != null || next in ordinals || next == "الحادي") -> {
                        decorated = true
                        if (folded.getOrNull(end + 2) == "عشر") 3 else 2
                    }
                    word in episodeWords && next != null && digits.matches(next) -> {
                        decorated = true
                        2
                    }
                    latinSeason.matches(word) -> {
                        decorated = true
                        1
                    }
                    else -> break
                }
            }
            if (decorated) {
                return edgePunctuation.replace(words.drop(end).joinToString(" "), "").ifBlank { null }
            }
        }
        return raw
    }

    /** True when [name] is only an episode word and [number], dub/sub tags aside. */
    fun isBareEpisodeLabel(name: String?, number: Int?): Boolean {
        if (name.isNullOrBlank() || number == null) return false
        val folded = name.trim().split(whitespace).map(::fold)
            .filter { it.isNotEmpty() && it !in subWords && it !in dubWords }
        val label = when {
            folded.size == 2 && folded[0] in episodeWords -> folded[1]
            folded.size == 1 -> fusedEpisode.find(folded[0])?.groupValues?.get(1)
            else -> null
        } ?: return false
        if (!digits.matches(label)) return false
        return label.toIntOrNull() == number
    }

    private fun isEpisodeDecoration(folded: List<String>, i: Int): Boolean {
        val word = folded[i]
        return word.isEmpty() || word in episodeWords || word in kindWords || word in leadingVerbs ||
            (digits.matches(word) && folded.getOrNull(i - 1) in episodeWords)
    }

    /**
     * Index just past the words from [start] that spell [title] once
     * normalized, leading articles allowed; null when they do not.
     */
    private fun titleEnd(
        words: List<String>,
        start: Int,
        title: List<String>,
        normalize: (String) -> String?,
    ): Int? {
        var index = start
        var matched = 0
        while (index < words.size && matched < title.size) {
            val parts = normalize(words[index])?.split(' ') ?: emptyList()
            for (part in parts) {
                if (matched < title.size && part == title[matched]) {
                    matched++
                    continue
                }
                if (matched == 0 && part in articles) continue
                return null
            }
            index++
        }
        return if (matched == title.size) index else null
    }

    private fun slugWords(key: String?): Set<String> =
        key?.split(' ')
            ?.filter { word ->
                word.length >= 3 && word.any { it.isLetter() } &&
                    word !in slugStopWords && !latinSeason.matches(word) && word != "dub"
            }
            ?.toSet()
            ?: emptySet()

    private fun seasonOfSlug(raw: String): Int? {
        val decoded = percentDecode(raw)
        if (decoded.isBlank()) return null
        return clean(decoded.replace('-', ' ').replace('_', ' ')).season
    }

    /** Decodes %XX escapes as UTF-8; a malformed escape stays as written. */
    internal fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val bytes = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            if (s[i] == '%' && i + 2 < s.length) {
                val code = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (code != null) {
                    bytes.add(code.toByte())
                    i += 3
                    continue
                }
            }
            for (b in s[i].toString().encodeToByteArray()) {
                bytes.add(b)
            }
            i++
        }
        return bytes.toByteArray().decodeToString()
    }

    /**
     * Strips site decorations from [raw] and splits what is left into a
     * Latin and an Arabic title, reading the year, season and hints on the
     * way.
     */
    fun clean(raw: String): SiteTitle {
        fun removeAt(tokens: MutableList<String>, folded: MutableList<String>, index: Int) {
            tokens.removeAt(index)
            folded.removeAt(index)
        }

        val text = raw.trim()
        // Token lists stay index-parallel throughout; any mutation must go
        // through removeAt so folded[i] always describes tokens[i].
        val tokens = text
            .split(whitespace)
            .filter { it.isNotBlank() }
            .toMutableList()
        val folded = tokens.map(::fold).toMutableList()
        var decorated = false

        // Leading request verbs.
        while (folded.size > 1 && folded.first() in leadingVerbs) {
            removeAt(tokens, folded, 0); decorated = true
        }

        // Leading classifier word — strengthens the kind guess.
        var kindHint: MediaKind? = null
        var movieHint = false
        if (folded.size > 1) {
            kindWords[folded.first()]?.let {
                kindHint = it
                movieHint = it == MediaKind.Movie
                removeAt(tokens, folded, 0)
                // A following anime word refines the hint.
                if (folded.size > 1 && folded.first() == "انمي") {
                    kindHint = MediaKind.Anime
                    removeAt(tokens, folded, 0)
                }
                decorated = true
            }
        }

        val hasDub = folded.any { it in dubWords }
        // The source's own dub word, so the cleaned name can restore it.
        val dubPhrase = tokens.firstOrNull { fold(it) in dubWords && fold(it) != "dubbed" }

        // Episode decoration starts here — everything from it on goes.
        val episodeAt: Int? = folded.indices.firstOrNull { i ->
            i > 0 && folded[i] in episodeWords &&
                folded.getOrNull(i + 1)?.let { next ->
                    digits.matches(next) || next in lastEpisodeWords
                } == true
        }
        val episodeStripped = episodeAt != null
        if (episodeAt != null) {
            while (tokens.size > episodeAt) {
                removeAt(tokens, folded, tokens.size - 1)
            }
            decorated = true
        }

        // Standalone dub/sub markers.
        var i = folded.size - 1
        while (i >= 0) {
            if (folded.size > 1 && (folded[i] in subWords || folded[i] in dubWords)) {
                removeAt(tokens, folded, i); decorated = true
            }
            i--
        }

        // Trailing site noise: a single noise word or a two-word phrase.
        while (folded.size > 1) {
            when {
                folded.last() in trailingNoise -> {
                    removeAt(tokens, folded, folded.size - 1); decorated = true
                }
                folded.takeLast(2) == listOf("اون", "لاين") -> {
                    repeat(2) { removeAt(tokens, folded, folded.size - 1) }
                    decorated = true
                }
                else -> break
            }
        }

        // Release year — only read here when decorations were stripped; the
        // last bare year after the first word wins.
        var releaseYear: Int? =
            if (!decorated) null
            else folded.indices.lastOrNull { it > 0 && bareYear.matches(folded[it]) }
                ?.let { idx ->
                    val year = folded[idx].toInt()
                    removeAt(tokens, folded, idx)
                    year
                }
        if (releaseYear == null) {
            val (stripped, bare) = TitleNormalizer.stripYear(tokens.joinToString(" "))
            if (bare != null && stripped.isNotBlank()) {
                releaseYear = bare
                val remaining = stripped.trim().split(whitespace).filter { it.isNotBlank() }
                tokens.clear(); tokens += remaining
                folded.clear(); folded += remaining.map(::fold)
            }
        }

        // The season is read from the surviving title text.
        var season: Int? = null
        val strippedIndexes = LinkedHashSet<Int>()
        // A season-one word marker; kept out of the name.
        val seasonOneMarker = LinkedHashSet<Int>()
        var seasonByWordOnly = false

        for (idx in folded.indices) {
            val word = folded[idx]

            // Latin season marker after the first word.
            val latin = latinSeason.find(word)
            if (latin != null && idx > 0) {
                season = latin.groupValues[1].toInt()
                strippedIndexes.add(idx)
                seasonByWordOnly = false
            }

            // Season/part/cour marker followed by a number or ordinal; a
            // suffix word after a written ordinal adds ten.
            if (word in seasonWords && idx > 0) {
                val next = folded.getOrNull(idx + 1) ?: continue
                val suffixed = folded.getOrNull(idx + 2) == "عشر"
                var number = next.toIntOrNull()
                if (number == null) {
                    val written = (if (suffixed && next == "الحادي") 1 else ordinals[next]) ?: continue
                    number = if (suffixed) written + 10 else written
                }
                season = number
                seasonByWordOnly = word in seasonOnlyWords
                strippedIndexes.add(idx); strippedIndexes.add(idx + 1)
                if (suffixed) strippedIndexes.add(idx + 2)
                if (number == 1 && word in seasonOnlyWords) {
                    seasonOneMarker.add(idx); seasonOneMarker.add(idx + 1)
                }
            }
        }
        if (season != 1) seasonOneMarker.clear()

        // Indexes that make the name; the season-one marker is left out
        // unless nothing with a letter or digit would remain.
        var nameIndexes = tokens.indices.filter { it !in seasonOneMarker }
        if (nameIndexes.none { idx -> tokens[idx].any { it.isLetterOrDigit() } }) {
            nameIndexes = tokens.indices.toList()
        }

        val latinParts = ArrayList<String>()
        val arabicParts = ArrayList<String>()
        val partLatin = LinkedHashSet<Int>() // indexes of the tokens on the Latin side
        var lastBucket: MutableList<String>? = null
        folded.forEachIndexed { idx, w ->
            if (idx in strippedIndexes) return@forEachIndexed
            if (w.isEmpty()) return@forEachIndexed
            val bucket = when {
                TitleNormalizer.containsArabic(w) -> arabicParts
                w.any { it.isLetter() } -> latinParts
                // A token without letters stays with the run before it.
                lastBucket != null -> lastBucket
                TitleNormalizer.containsArabic(text) -> arabicParts
                else -> latinParts
            }
            bucket.add(tokens[idx])
            if (bucket === latinParts) partLatin.add(idx)
            lastBucket = bucket
        }

        // With an Arabic side and at least three Latin letters, the name
        // keeps only the Latin tokens and the season markers.
        val baseWords =
            if (arabicParts.isNotEmpty() && latinParts.sumOf { w -> w.count { it.isLetter() } } >= 3) {
                nameIndexes.filter { it in partLatin || it in strippedIndexes }.map { tokens[it] }
            } else {
                nameIndexes.map { tokens[it] }
            }

        val suffix = buildString {
            season?.takeIf { it >= 2 }?.let {
                append(" s")
                append(it)
            }
            if (hasDub) append(" dub")
        }
        val latinName = TitleNormalizer.normalizeLatin(latinParts.joinToString(" "))?.plus(suffix)
        val arabicName = TitleNormalizer.normalizeArabic(arabicParts.joinToString(" "))?.plus(suffix)

        val name = StringBuilder()
        name.append(baseWords.joinToString(" ").ifBlank { text })
        if (hasDub && dubPhrase != null && baseWords.none { fold(it) in dubWords }) {
            name.append(' ')
            name.append(dubPhrase)
        }
        return SiteTitle(
            name.toString(),
            latinName,
            arabicName,
            releaseYear,
            season,
            hasDub,
            kindHint,
            movieHint,
            episodeStripped,
            season != null && seasonByWordOnly,
        )
    }
}
