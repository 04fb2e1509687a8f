package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/** How the items of one catalog section are ranked; a higher rank comes first. */
fun interface SectionSpec {
    fun rank(item: UnifiedContent): Int
}
