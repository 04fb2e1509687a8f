package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/** Adds the known sources to the opened title. */
internal fun loadItem(opened: UnifiedContent): UnifiedContent =
    WolfTitleRefs.withKnownSources(opened)
