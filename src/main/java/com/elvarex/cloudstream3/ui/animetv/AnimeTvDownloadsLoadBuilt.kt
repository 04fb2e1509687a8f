/*
 * Returns episode rows, album rows and a string by passing the context and Int-keyed live progress
 * to buildAll.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

private fun buildLoadedTriple(
    vmInstance: AnimeTvDownloadsViewModel,
    ctx: Application,
    liveNow: HashMap<Int, AnimeTvDownloadsViewModel.LiveProgress>,
): Triple<List<AnimeTvDownloadRow.Episode>, List<AnimeTvDownloadRow.Album>, String> {
    return vmInstance.buildAll(ctx, liveNow)
}
