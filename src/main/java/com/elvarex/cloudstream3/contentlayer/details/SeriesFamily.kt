package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles

/**
 * توسيع العمل بمدخلات صفحاته من نتائج البحث العام: يقرر متى يلزم البحث،
 * ويبني استعلاماته، ويدمج المرشّح المطابق مع مدخلات العمل.
 */
object SeriesFamily {

    private const val MIN_QUERY_LETTERS = 3

    /** لواحق تُحذف من نهاية العنوان اللاتيني: رقم، ورمز موسم sN، و dub. */
    private val keyTokens =
        Regex("( \\d{1,2})?( s\\d+)?( dub)?$")

    /** رمز موسم لاتيني مثل s2. */
    private val latinSeason = Regex("^s\\d{1,2}$", RegexOption.IGNORE_CASE)

    /** كلمات الموسم/الجزء في سطر العرض — يُقتطع العنوان عند ظهورها. */
    private val seasonWords =
        setOf("الموسم", "موسم", "season", "الجزء", "جزء")

    /** كلمات الدبلجة المستبعدة من استعلام عنوان العرض. */
    private val dubWords = setOf("مدبلج", "مدبلجة", "مدبلجه", "dubbed")

    /**
     * هل يحتاج العمل إلى بحث عام لإكمال مدخلاته؟ نعم إن كانت كل مدخلاته أدلة
     * فهرس فقط، أو كان مسلسلاً/فيلماً من نوع PLAY كل مدخلاته من مزوّدات عامة.
     */
    fun needsExpansion(content: UnifiedContent): Boolean {
        val withUrl = content.providers.filter { it.url.isNotBlank() }
        // Catalog-only evidence triggers expansion whatever the media kind or form.
        if (withUrl.isNotEmpty() && withUrl.all { SourceProfiles.isCatalogEvidence(it.providerId) }) return true
        val movieHost = content.mediaKind == MediaKind.Movie &&
            content.form == ContentForm.PLAY
        if (content.mediaKind != MediaKind.TvSeries && !movieHost) return false
        val entries = content.providers.filter { it.url.isNotBlank() }
        if (entries.isEmpty()) return false
        if (entries.any { !SourceProfiles.isGeneral(it.providerId) }) return false
        if (movieHost) {
            // الفيلم يُوسَّع فقط إن جاءت كل مدخلاته من مزوّد واحد
            return entries.map { it.providerId }.distinct().size == 1
        }
        // A missing season counts as 1, so null and 1 are treated as the same season.
        val seasons = entries.map { it.season ?: 1 }
        if (seasons.distinct().size != 1) {
            // مواسم مختلفة مقبولة فقط إن جاءت من مزوّد واحد
            if (entries.map { it.providerId }.distinct().size != 1) return false
        }
        return true
    }

    /** أول استعلام من [searchQueries]. */
    fun searchQuery(content: UnifiedContent): String? =
        searchQueries(content).firstOrNull()

    /**
     * استعلامات البحث العام بالترتيب: (1) أول عنوان لاتيني (إنجليزي ثم روماجي)
     * بعد حذف لواحقه، (2) عنوان العرض حتى أول كلمة موسم وبلا كلمات الدبلجة.
     * يُستبعد ما فيه أقل من [MIN_QUERY_LETTERS] أحرف، ويُزال التكرار بلا حساسية
     * لحالة الأحرف.
     */
    fun searchQueries(content: UnifiedContent): List<String> {
        // The suffix regex is case-sensitive, so " S2" or " Dub" stays in the title. "Bleach 2
        // dub" becomes "Bleach".
        val english = listOfNotNull(content.titles.english, content.titles.romaji)
            .map { keyTokens.replace(it.trim(), "").trim() }
            .firstOrNull { it.count { c -> c.isLetter() } >= MIN_QUERY_LETTERS }
        val tokens = content.titles.display.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // The first token is never treated as a season word, so a title that begins with one is
        // kept whole. For "Naruto الموسم 2 مدبلج", keep is 1 and the query is "Naruto".
        val keep = tokens.indices.firstOrNull { i ->
            i > 0 && (tokens[i].lowercase() in seasonWords || latinSeason.matches(tokens[i]))
        } ?: tokens.size
        val arabic = tokens.take(keep)
            .filterNot { it.lowercase() in dubWords }
            .joinToString(" ")
            .takeIf { it.count { c -> c.isLetter() } >= MIN_QUERY_LETTERS }
        // If both queries are the same apart from case, only the Latin one is kept.
        return listOfNotNull(english, arabic).distinctBy { it.lowercase() }
    }

    /**
     * من نتائج البحث العام يختار المرشّح الوحيد من النوع نفسه الذي يشارك العمل
     * مفتاح صفحة. إن حمل صفحات ليست في العمل يُعاد مع إضافة مدخلات العمل
     * الناقصة منه، وإلا يُعاد null.
     */
    fun expand(content: UnifiedContent, candidates: List<UnifiedContent>): UnifiedContent? {
        val entries = content.providers.filter { it.url.isNotBlank() }
        if (entries.isEmpty()) return null
        val keys = entries.map { pageKey(it) }.toSet()
        val matches = candidates.filter { c ->
            c.mediaKind == content.mediaKind &&
                c.providers.any { pageKey(it) in keys }
        }
        // No match or several matches both count as ambiguous, and null is returned.
        val full = matches.singleOrNull() ?: return null
        val fullKeys = full.providers.map { pageKey(it) }.toSet()
        // A candidate whose page keys are all already in the work adds nothing, so null is
        // returned instead of a copy.
        if (fullKeys.all { it in keys }) return null
        val extra = entries.filter { pageKey(it) !in fullKeys }
        return full.copy(providers = full.providers + extra)
    }

    /** مفتاح صفحة: المزوّد + الرابط بلا بروتوكول و www. وما بعد # والشرطة الأخيرة. */
    fun pageKey(ref: ProviderContentRef): String {
        val path = SiteTitleCleaner.percentDecode(ref.url.trim())
            .substringBefore('#')
            .substringAfter("://")
            .removePrefix("www.")
            .trimEnd('/')
            .lowercase()
        return "${ref.providerId}|$path"
    }
}
