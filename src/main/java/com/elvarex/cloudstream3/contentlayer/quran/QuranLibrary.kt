package com.elvarex.cloudstream3.contentlayer.quran

object QuranLibrary {

    fun reciterKey(reciterId: Int) = "r:$reciterId"
    fun recordingKey(recordingId: Int) = "m:$recordingId"
    fun surahKey(recordingId: Int, surah: Int) = "s:$recordingId:$surah"

    // --- Progress ---

    /**
     * Record (or refresh) a recording's resume point. LWW on updatedAt; marks the
     * recording dirty. A stale write (older updatedAt) is ignored.
     */
    fun record(state: QuranLocalState, p: QuranProgress): QuranLocalState {
        val cur = state.progress[p.recordingId]
        if (cur != null && cur.updatedAt > p.updatedAt) return state
        return state.copy(
            progress = state.progress + (p.recordingId to p),
            dirtyProgress = state.dirtyProgress + p.recordingId,
        )
    }

    /**
     * Fold a remote progress row. Adds it, or drops the local row when deleted.
     * Returns null if nothing changes.
     */
    fun applyRemote(state: QuranLocalState, p: QuranProgress, deleted: Boolean): QuranLocalState? {
        val cur = state.progress[p.recordingId]
        // Ties keep the local row. A remote row must be strictly newer to replace it.
        if (cur != null && cur.updatedAt >= p.updatedAt) return null
        return if (deleted) {
            // A remote delete removes the row outright rather than keeping a tombstone. With no
            // local row there is nothing to change.
            if (cur == null) null else state.copy(
                progress = state.progress - p.recordingId,
                dirtyProgress = state.dirtyProgress - p.recordingId,
            )
        } else {
            // Clearing the dirty flag drops any unsent local write, because it is older than this
            // remote row.
            state.copy(
                progress = state.progress + (p.recordingId to p),
                dirtyProgress = state.dirtyProgress - p.recordingId,
            )
        }
    }

    /**
     * Remove a recording from Continue Listening (soft delete). No-op if there is no
     * active progress row.
     */
    fun remove(state: QuranLocalState, recordingId: Int, now: Long): QuranLocalState {
        val cur = state.progress[recordingId]?.takeIf { !it.deleted } ?: return state
        // The tombstone must be strictly newer than the row it hides, even if the clock runs
        // behind. For example, cur.updatedAt 1000 and now 900 give 1001.
        val tomb = cur.copy(updatedAt = maxOf(now, cur.updatedAt + 1), deleted = true)
        return state.copy(
            progress = state.progress + (recordingId to tomb),
            dirtyProgress = state.dirtyProgress + recordingId,
        )
    }

    /** The active (non-deleted) progress for a recording, or null. */
    fun progressOf(state: QuranLocalState, recordingId: Int): QuranProgress? =
        state.progress[recordingId]?.takeIf { !it.deleted }

    // --- Continue Listening (derived) ---

    fun activeProgress(state: QuranLocalState): List<QuranProgress> =
        state.progress.values.filter { !it.deleted }

    /** Most recently updated active progress, or null. */
    fun lastSession(state: QuranLocalState): QuranProgress? =
        activeProgress(state).maxByOrNull { it.updatedAt }

    /** Newest progress per reciter, most-recently-played reciter first. */
    fun perReciter(state: QuranLocalState): List<QuranProgress> =
        activeProgress(state)
            .groupBy { it.reciterId }
            .map { it.value.maxBy { p: QuranProgress -> p.updatedAt } }
            .sortedByDescending { it.updatedAt }

    // --- Favorites ---

    fun isFavorite(state: QuranLocalState, key: String): Boolean =
        state.favorites[key]?.let { !it.deleted } == true

    /**
     * Set favorite membership for [favorite] (a fully-populated unsynced row). No-op
     * if already in the requested state. Otherwise adds (deleted=false) or
     * tombstones (deleted=true) and marks the key dirty.
     */
    fun setFavorite(
        state: QuranLocalState,
        favorite: QuranFavorite,
        on: Boolean,
        now: Long,
    ): QuranLocalState {
        val cur = state.favorites[favorite.key]
        val currentlyOn = cur != null && !cur.deleted
        if (on == currentlyOn) return state

        // This follows the same rule as remove. With no existing row, it is max(now, 1).
        val ts = maxOf(now, (cur?.updatedAt ?: 0L) + 1)
        val next = if (on) {
            // Re-adding resets addedAt, so the entry moves to the top of activeFavorites.
            favorite.copy(addedAt = now, updatedAt = ts, deleted = false)
        } else {
            // cur is non-null and currentlyOn here.
            cur!!.copy(updatedAt = ts, deleted = true)
        }
        return state.copy(
            favorites = state.favorites + (favorite.key to next),
            dirtyFavorites = state.dirtyFavorites + favorite.key,
        )
    }

    fun applyRemote(state: QuranLocalState, f: QuranFavorite): QuranLocalState? {
        val cur = state.favorites[f.key]
        if (cur != null && cur.updatedAt >= f.updatedAt) return null
        return state.copy(
            favorites = state.favorites + (f.key to f),
            dirtyFavorites = state.dirtyFavorites - f.key,
        )
    }

    fun activeFavorites(state: QuranLocalState): List<QuranFavorite> =
        state.favorites.values.filter { !it.deleted }.sortedByDescending { it.addedAt }

    // --- Settings ---

    fun setSettings(state: QuranLocalState, settings: QuranSettings, now: Long): QuranLocalState =
        state.copy(
            settings = settings.copy(updatedAt = maxOf(now, state.settings.updatedAt + 1)),
            settingsDirty = true,
        )

    /**
     * Ties keep local settings.
     */
    fun applyRemote(state: QuranLocalState, settings: QuranSettings): QuranLocalState? =
        if (state.settings.updatedAt >= settings.updatedAt) null
        else state.copy(settings = settings, settingsDirty = false)

    /**
     * Mark dirty rows clean for the updatedAt values that were sent, so a write
     * superseded mid-flight stays dirty. Tombstones that are no longer dirty are
     * purged.
     */
    fun markSent(
        state: QuranLocalState,
        progress: Map<Int, Long>,
        favorites: Map<String, Long>,
        settingsAt: Long?,
    ): QuranLocalState {
        // A row stays dirty unless the sent updatedAt equals its current one. For example, sent
        // 1001 against a current 1005 stays dirty, and so does an id absent from the map.
        val stillDirtyP = state.dirtyProgress.filter { id ->
            progress[id] != state.progress[id]?.updatedAt
        }.toSet()
        val stillDirtyF = state.dirtyFavorites.filter { key ->
            favorites[key] != state.favorites[key]?.updatedAt
        }.toSet()
        // Tombstones are purged only once clean. This includes remote tombstones from applyRemote,
        // which are never dirty.
        val favorites2 = state.favorites.filter { (key, f) -> !(f.deleted && key !in stillDirtyF) }
        val progress2 = state.progress.filter { (id, p) -> !(p.deleted && id !in stillDirtyP) }
        val settingsDirty2 =
            state.settingsDirty && settingsAt != state.settings.updatedAt
        return state.copy(
            progress = progress2,
            favorites = favorites2,
            dirtyProgress = stillDirtyP,
            dirtyFavorites = stillDirtyF,
            settingsDirty = settingsDirty2,
        )
    }
}
