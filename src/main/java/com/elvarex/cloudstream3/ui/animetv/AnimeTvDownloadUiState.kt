package com.elvarex.cloudstream3.ui.animetv

/** Per-episode download state used by [AnimeTvDownloadRow]. */
enum class AnimeTvDownloadUiState { None, Queued, Downloading, Done, Failed }
