package com.elvarex.cloudstream3.ui.wolf.live

/** Granularidades de ocultação. */
enum class LiveHideKind { CHANNEL, COUNTRY, NETWORK, CATEGORY }
