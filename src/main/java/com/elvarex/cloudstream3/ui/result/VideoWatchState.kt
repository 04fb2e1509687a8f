package com.elvarex.cloudstream3.ui.result

/** An episode's own watched mark, apart from its position. */
enum class VideoWatchState { None, Watched }
