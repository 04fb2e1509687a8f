package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * Cartoon era derived from a year or a decade. The year is preferred when both are known.
 */
enum class CartoonEra(val decade: Int) {
    SEVENTIES(1970),
    EIGHTIES(1980),
    NINETIES(1990),
    EARLY_2000S(2000);

    companion object {
        fun of(year: Int?, decade: Int?): CartoonEra? {
            // Year wins over decade; with both null there is no era.
            val y = year ?: decade ?: return null
            return when {
                y > 2005  -> null         // anything after 2005 has no era
                // Any earlier year, such as 1950, still counts as SEVENTIES.
                y < 1980  -> SEVENTIES
                y < 1990  -> EIGHTIES
                y < 2000  -> NINETIES
                else      -> EARLY_2000S
            }
        }

        /**
         * Exact match only: 1985 gives null here, though of() maps it.
         */
        fun fromDecade(decade: Int?): CartoonEra? =
            entries.firstOrNull { it.decade == decade }
    }
}
