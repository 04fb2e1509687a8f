/*
 * Resolves an episode row to a player URI through buildLocalPlayUri, passing its null result on
 * unchanged.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity

import com.elvarex.cloudstream3.ui.player.ExtractorUri

private fun AnimeTvDownloadsViewModel.resolvePlayUri(activity: Activity, row: AnimeTvDownloadRow.Episode): ExtractorUri? = buildLocalPlayUri(activity, row)
