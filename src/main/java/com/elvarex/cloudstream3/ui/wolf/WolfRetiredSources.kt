package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp.Companion.getKey
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.animetv.WolfTitleRefs
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import java.io.File
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Retires the **Internet Archive** movie provider.
 *
 * The one-time clean-up:
 *  - deletes the on-disk archive catalog files and clears the cached movie catalog,
 *    resetting the movie source preference if it still points at the archive;
 *  - removes archive bookmarks (My List), favorites and subscriptions, guarded by
 *    [shouldDrop] so an item is never removed when another provider still serves it;
 *  - removes archive Continue Watching entries, guarded the same way.
 *
 * Re-runs are skipped via the [DONE_PREF] gate.
 */
object WolfRetiredSources {

    private const val TAG = "WOLF.Retired"

    /** SharedPreferences flag — the whole clean-up runs at most once per install. */
    private const val DONE_PREF = "wolf_retired_internet_archive_v1"

    /** The single provider this object retires. */
    const val ARCHIVE_NAME = "Internet Archive"
    /**
     * This id is matched as an apiName and also compared with the stored movie source preference.
     */
    const val ARCHIVE_ID = "internet-archive"

    /** On-disk archive catalog files (including a leftover temp file). */
    private val ARCHIVE_FILES = listOf("wolf_archive_films.json", "wolf_archive_films.json.tmp")

    /** True iff `apiName` is the retired provider, or `url` points at archive.org. */
    fun isRetired(apiName: String?, url: String?): Boolean {
        // A null apiName fails both name checks, so only the url can mark it retired.
        if (apiName.equals(ARCHIVE_NAME, ignoreCase = true)) return true
        if (apiName.equals(ARCHIVE_ID, ignoreCase = true)) return true
        if (url?.contains(Regex("^https?://(www\\.)?archive\\.org/", RegexOption.IGNORE_CASE)) == true) {
            return true
        }
        return false
    }

    /**
     * True iff an archive-linked [apiName]/[url] should be dropped. We only drop when the
     * item is *exclusively* on the retired provider: any non-archive source in
     * [otherSources] is enough to keep the title. `otherSources` comes from the item's
     * restored `UnifiedContent.providers`; when it is empty the item is dropped.
     */
    fun shouldDrop(
        apiName: String?,
        url: String?,
        otherSources: List<Pair<String?, String?>>,
    ): Boolean {
        // Items not linked to the archive are never dropped, whatever otherSources holds.
        if (!isRetired(apiName, url)) return false
        // Any known non-archive source means the title is still servable elsewhere → keep it.
        return otherSources.none { (n, u) -> !isRetired(n, u) }
    }

    /** Run the one-time clean-up. */
    fun cleanUp(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean(DONE_PREF, false)) return
        val t0 = System.currentTimeMillis()
        // A throw in any step skips every later step, and the flag below is still set, so skipped
        // steps never run on a later launch.
        runCatching {
            // 1) Delete the on-disk + cached archive catalog so it can't resurface.
            for (f in ARCHIVE_FILES) File(context.filesDir, f).delete()
            WolfCatalogCache.clear(context, MediaKind.Movie)
            // The preference is only cleared while it still names the archive. Any other chosen
            // source is left alone.
            if (WolfSourcePreference.get(context, MediaKind.Movie) == ARCHIVE_ID) {
                WolfSourcePreference.set(context, MediaKind.Movie, null)
            }

            // 2) My List — drop the archive bookmarks.
            //    Guard per item: keep it if a non-archive provider still serves the title.
            var removedMyList = 0
            for (b in DataStoreHelper.getAllBookmarkedData()) {
                if (!shouldDrop(b.apiName, b.url, otherSourcesOf(b.url))) continue
                // The watch state is reset before the bookmark data is deleted, so the id is left
                // with no list status.
                DataStoreHelper.setResultWatchState(b.id, WatchType.NONE.internalId)
                DataStoreHelper.deleteBookmarkedData(b.id)
                removedMyList++
            }
            // Favorites — same per-item guard.
            for (f in DataStoreHelper.getAllFavorites()) {
                if (!shouldDrop(f.apiName, f.url, otherSourcesOf(f.url))) continue
                DataStoreHelper.removeFavoritesData(f.id)
            }
            // Subscribed Shows — same per-item guard.
            for (s in DataStoreHelper.getAllSubscriptions()) {
                if (!shouldDrop(s.apiName, s.url, otherSourcesOf(s.url))) continue
                DataStoreHelper.removeSubscribedData(s.id)
            }

            // 3) Continue Watching — remove archive resume entries (guarded the same way).
            //    The header is read from the download header cache, falling back to its backup.
            val resumeIds = DataStoreHelper.getAllResumeStateIds()
            var removedCw = 0
            if (resumeIds != null) {
                for (resumeId in resumeIds) {
                    // The primary header key is read first, then the backup key. A resume entry
                    // with neither header is skipped and kept, since there is no apiName or url to
                    // test.
                    val cached = getKey<DownloadObjects.DownloadHeaderCached>(
                        "download_header_cache",
                        resumeId.toString()
                    ) ?: getKey<DownloadObjects.DownloadHeaderCached>(
                        "BACKUP_download_header_cache",
                        resumeId.toString()
                    ) ?: continue
                    if (!shouldDrop(cached.apiName, cached.url, otherSourcesOf(cached.url))) continue
                    DataStoreHelper.removeLastWatched(resumeId)
                    removedCw++
                }
            }
            Log.i(
                TAG,
                "Internet Archive retired: myList=$removedMyList continueWatching=$removedCw " +
                    "ms=${System.currentTimeMillis() - t0}"
            )
        }.onFailure { Log.w(TAG, "Clean-up failed: ${it.message}") }
        // Mark done even on partial failure.
        prefs.edit { putBoolean(DONE_PREF, true) }
    }

    /** The provider sources for the content restored from a persisted url, or empty. */
    private fun otherSourcesOf(url: String): List<Pair<String?, String?>> {
        val restored = WolfTitleRefs.restore(url)
        // A null restore or null providers gives an empty list, so an archive-linked item with no
        // restorable providers is always dropped.
        return restored?.providers?.map { it.providerName to it.url } ?: emptyList()
    }
}
