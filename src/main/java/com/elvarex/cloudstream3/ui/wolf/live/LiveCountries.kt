package com.elvarex.cloudstream3.ui.wolf.live

/**
 * ترتيب دول قسم التلفاز المباشر وأسماؤها العربية وأعلامها.
 */
object LiveCountries {
    /** دول الخليج بترتيبها الافتراضي. */
    val GULF = listOf("QA", "SA", "KW", "AE", "BH", "OM")

    /** دول الخليج ثم الولايات المتحدة. */
    val DEFAULT_ENABLED = GULF + listOf("US")

    val REMOVED = setOf("IL")

    /** الأسماء العربية للدول. */
    val ARABIC_NAMES = mapOf(
        "QA" to "قطر",
        "SA" to "السعودية",
        "KW" to "الكويت",
        "AE" to "الإمارات",
        "BH" to "البحرين",
        "OM" to "عُمان",
        "US" to "الولايات المتحدة",
    )

    /** دول عربية تُقدَّم بعد [DEFAULT_ENABLED] عند اختيار الترتيب العربي. */
    val ARAB = listOf(
        "EG", "JO", "LB", "IQ", "SY", "PS", "YE", "LY", "TN", "DZ", "MA",
        "SD", "MR", "SO", "DJ", "KM",
    )

    /** موضع الرمز في [DEFAULT_ENABLED]، أو حجمها إن لم يكن فيها. */
    fun priority(code: String?): Int {
        // For example, "QA" gives 0 and "US" gives 6. Any other code gives 7, so all unlisted
        // codes tie after US.
        val i = DEFAULT_ENABLED.indexOf(code)
        return if (i >= 0) i else DEFAULT_ENABLED.size
    }

    /**
     * أوّلاً دول [DEFAULT_ENABLED] (ثم [ARAB] إن طُلب) التي لها قنوات، ثم بقية الدول
     * بالأكثر قنواتٍ، وبالرمز أبجدياً إن تساوت.
     */
    fun order(counts: Map<String, Int>, arabic: Boolean): List<String> {
        val byCount = counts.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }
        ).map { it.key }
        // The head keeps list order and drops codes with a missing or zero count. For example,
        // {US=5, EG=3, FR=9} with arabic gives [US, EG, FR].
        val head = (DEFAULT_ENABLED + (if (arabic) ARAB else emptyList()))
            .filter { (counts[it] ?: 0) > 0 }
        val rest = byCount.filter { it !in head }
        return head + rest
    }

    /** رمز ISO للدولة (UK تصبح GB). */
    fun iso(code: String) = if (code == "UK") "GB" else code

    /** علم الدولة من رمزها ذي الحرفين (ISO 3166-1 alpha-2). */
    fun flag(code: String): String {
        val c = iso(code)
        // Only two uppercase ASCII letters pass. Lowercase or other lengths give an empty string.
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return ""
        // Each letter is offset into the regional indicator symbols, so "QA" becomes U+1F1F6
        // followed by U+1F1E6.
        return String(Character.toChars(0x1F1E6 + (c[0] - 'A'))) +
                String(Character.toChars(0x1F1E6 + (c[1] - 'A')))
    }
}
