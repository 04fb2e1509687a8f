/*
 * Jackson type token for deserializing JSON into DownloadedFileInfo.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

class DownloadedFileInfoTypeReference : TypeReference<DownloadObjects.DownloadedFileInfo>()
