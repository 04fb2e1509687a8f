/*
 * Jackson type token that keeps the DownloadedFileInfo type available at runtime for
 * deserialization.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

private class AnimeTvDownloadsLocalPlayFileInfoType :
    TypeReference<DownloadObjects.DownloadedFileInfo>()
