package com.elvarex.cloudstream3.contentlayer.schedule

/**
 * Deliberately small: a country name is stated in a handful of well-known forms, and
 * a name this table does not recognise is NOT coerced to something plausible - it
 * maps to no code at all.
 */
object CountryCodes {

    /**
     * Keys are stored already normalized, so of() must normalize each token the same way for it to
     * match.
     */
    private val names: Map<String, String> = buildMap {
        fun addAliases(value: String, vararg aliases: String) {
            // A repeated alias would overwrite the earlier code; each alias here appears only
            // once.
            aliases.forEach { put(it.normalized(), value) }
        }

        // lowercase() does not change Arabic letters, so spellings with and without hamza are
        // listed as separate aliases.
        addAliases("TR", "تركيا", "تركي", "turkey", "türkiye", "turkiye")
        addAliases(
            "KR", "كوريا", "كوريا الجنوبية", "كوري", "south korea", "korea",
        )
        addAliases("JP", "اليابان", "ياباني", "japan")
        addAliases("CN", "الصين", "صيني", "china")
        addAliases("TW", "تايوان", "taiwan")
        addAliases("TH", "تايلاند", "تايلندي", "thailand")
        addAliases("IN", "الهند", "هندي", "india")
        addAliases(
            "US",
            "امريكا",
            "أمريكا",
            "الولايات المتحدة",
            "الولايات المتحدة الأمريكية",
            "الولايات المتحدة الامريكية",
            "امريكي",
            "أمريكي",
            "usa",
            "united states",
            "united states of america",
        )
        addAliases(
            "GB",
            "بريطانيا",
            "المملكة المتحدة",
            "انجلترا",
            "إنجلترا",
            "united kingdom",
            "uk",
            "england",
        )
        addAliases("CA", "كندا", "canada")
        addAliases("AU", "استراليا", "أستراليا", "australia")
        addAliases("FR", "فرنسا", "france")
        addAliases("DE", "المانيا", "ألمانيا", "germany")
        addAliases("ES", "اسبانيا", "إسبانيا", "spain")
        addAliases("IT", "ايطاليا", "إيطاليا", "italy")
        addAliases("MX", "المكسيك", "mexico")
        addAliases("EG", "مصر", "مصري", "egypt")
        addAliases("SY", "سوريا", "سوري", "syria")
        addAliases("LB", "لبنان", "لبناني", "lebanon")
        addAliases("SA", "السعودية", "سعودي", "saudi arabia")
        addAliases("KW", "الكويت", "كويتي", "kuwait")
        addAliases("QA", "قطر", "قطري", "qatar")
        addAliases(
            "AE", "الامارات", "الإمارات", "اماراتي", "إماراتي",
            "united arab emirates", "uae",
        )
        addAliases("BH", "البحرين", "بحريني", "bahrain")
        addAliases("OM", "عمان", "سلطنة عمان", "عماني", "oman")
        addAliases("JO", "الاردن", "الأردن", "اردني", "أردني", "jordan")
        addAliases("IQ", "العراق", "عراقي", "iraq")
        addAliases("MA", "المغرب", "مغربي", "morocco")
    }

    /**
     * "  South   Korea " becomes "south korea": lowercased, trimmed, and inner whitespace
     * collapsed to one space.
     */
    private fun String.normalized(): String = lowercase().trim().replace(Regex("\\s+"), " ")

    /**
     * The ISO code a field written as [stated] means, or null. A field can list several
     * countries ("Saudi Arabia, United Arab Emirates"); the code returned is the first
     * the table recognises - never a guess beyond it.
     */
    fun of(stated: String?): String? {
        // Null, empty or whitespace-only input has no code.
        if (stated.isNullOrBlank()) return null
        // "Saudi Arabia، Kuwait" splits into two tokens and gives SA. Unknown tokens are skipped,
        // not guessed, and a hyphen also splits a name apart.
        return stated.split(',', '،', '/', '|', '-', '&')
            .firstNotNullOfOrNull { token -> names[token.normalized()] }
    }
}
