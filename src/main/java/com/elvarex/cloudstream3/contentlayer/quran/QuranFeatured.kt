package com.elvarex.cloudstream3.contentlayer.quran

/**
 * Curated reciter ids in display order; [rankOf] gives a reciter's position in this list.
 */
object QuranFeatured {
    val reciterIds: List<Int> = listOf(
        123,
        54,
        31,
        102,
        51,
        112,
        118,
        30,
        92,
        4,
        86,
        81,
        109,
        76,
        60,
        89,
        12,
        20,
        217,
        74,
        43,
        62,
        46,
        111,
        121,
        125,
        1,
        61,
        108,
        107,
    )

    /**
     * Ranks are zero-based (123 is 0, 54 is 1); a repeated id would keep its last index.
     */
    private val rank: Map<Int, Int> = reciterIds.withIndex().associate { (index, reciterId) -> reciterId to index }

    /**
     * Null means the reciter is not featured.
     */
    fun rankOf(reciterId: Int): Int? = rank[reciterId]
}
