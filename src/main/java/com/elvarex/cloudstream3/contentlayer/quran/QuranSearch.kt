/*
 * Ranks a catalog's reciters, surahs and recordings against one query, scoring each name with
 * QuranText and keeping only matches.
 */
package com.elvarex.cloudstream3.contentlayer.quran

object QuranSearch {

    /**
     * Searches reciters, surahs and recordings by name. A query that is a number
     * looks the surah up by its number instead of by name.
     */
    fun search(catalog: QuranCatalog, query: String, limit: Int = 60): QuranSearchResults {
        // A query that normalizes to nothing returns three empty lists before any scoring.
        if (QuranText.normalize(query).isEmpty()) {
            return QuranSearchResults(emptyList(), emptyList(), emptyList())
        }

        // Ties in best score go to the lower featuredRank, and reciters with no rank sort last.
        val reciters = catalog.reciters
            .map { it to maxOf(QuranText.score(it.nameAr, query), QuranText.score(it.nameEn, query)) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<QuranReciter, Int>> { it.second }
                .thenBy { it.first.featuredRank ?: Int.MAX_VALUE })
            .map { it.first }
            .take(limit)

        val numeric = QuranText.normalize(query).toIntOrNull()
        // If a numeric query names no surah, listOfNotNull drops the null and the list is empty;
        // surahs are never capped by limit.
        val surahs = if (numeric != null) {
            listOfNotNull(catalog.surah(numeric))
        } else {
            catalog.surahs
                .map { it to maxOf(QuranText.score(it.nameAr, query), QuranText.score(it.nameEn, query)) }
                .filter { it.second > 0 }
                .sortedWith(compareByDescending<Pair<QuranSurah, Int>> { it.second }.thenBy { it.first.number })
                .map { it.first }
        }

        // Recordings follow their reciter's featuredRank order and match only when either name
        // scores exactly 2.
        val recordings = catalog.reciters
            .sortedBy { it.featuredRank ?: Int.MAX_VALUE }
            .flatMap { it.recordings }
            .filter { QuranText.score(it.nameAr, query) == 2 || QuranText.score(it.nameEn, query) == 2 }
            .take(limit)

        return QuranSearchResults(reciters, surahs, recordings)
    }
}
