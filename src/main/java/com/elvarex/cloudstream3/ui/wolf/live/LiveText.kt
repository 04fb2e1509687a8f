package com.elvarex.cloudstream3.ui.wolf.live

import java.text.Normalizer

/**
 * Arabic normalization.
 *
 * Folding lowercases, strips combining marks after NFD decomposition, removes tatweel U+0640,
 * folds the hamza carriers → ا (U+0622/0623/0625), ة → ه and ى → ي.
 */
object LiveText {
    private val marks = Regex("\\p{Mn}+")

    /**
     * Example: "القناة" folds to "القناه", and "Café" to "cafe".
     */
    fun fold(raw: String): String {
        // Lowercasing runs before decomposition; Arabic has no case, so it only changes cased
        // scripts like Latin.
        val nfd = Normalizer.normalize(raw.lowercase(), Normalizer.Form.NFD)
        return marks.replace(nfd, "")      // strips combining marks incl. U+0670 superscript alef
            .replace("ـ", "")           // tatweel
            .replace('أ', 'ا')           // hamza carriers → bare alef
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ة', 'ه')           // teh marbuta → heh
            .replace('ى', 'ي') // alef maqsura → ya
    }

}
