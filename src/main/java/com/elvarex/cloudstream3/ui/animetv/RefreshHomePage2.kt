package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeResult
import kotlin.coroutines.cancellation.CancellationException

/** Loads anime home page 2; logs the failure and returns null if it fails. */
suspend fun refreshHomePage2(): UnifiedHomeResult? {
    // runCatching catches any Throwable; cancellation is rethrown, and every other failure of loadHome ends
    // as a logged warning and a null result.
    return runCatching {
        ContentLayerBootstrap.homeService.loadHome(
            2,
            MediaKind.Anime,
            30,
        )
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        Log.w("AnimeTV.Home", "Home page 2 refresh failed: ${e.message}")
        null
    }
}
