package com.elvarex.cloudstream3.ui.wolf.live

/** Estado de saúde de uma canal, derivado do [LiveHealthEntry] e do relógio. */
enum class LiveHealthState { UNKNOWN, OK, FAILING, DOWN }
