package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * ONE rail on the Catalog home: a shelf for a category+genre slice.
 */
data class CatalogLane(
    val key: String,
    val category: CatalogCategory,
    val genre: CatalogGenre?,
    val title: String,
    val items: List<UnifiedContent>,
    /** Which provider/section fed this lane. */
    val sources: List<CatalogSource>,
    /** True when this lane is a derived recommendation rather than a provider browse shelf. */
    val derived: Boolean = false,
    /** The regional grouping this lane came from, or null for non-regional lanes. */
    val region: CatalogRegion? = null,
) {
    /**
     * The query a tap on THIS lane should browse: the lane's
     * category/region/genre in [world]. An [CatalogCategory.OTHER] lane
     * browses its own [key] as the section.
     */
    fun browseQuery(world: MediaKind): CatalogQuery {
        // For any category except OTHER, sectionId stays null and the category, region and genre
        // filters drive the browse. An OTHER lane has no such category slice, so its own key is
        // passed as sectionId instead.
        val catalogCategory = category != CatalogCategory.OTHER
        return CatalogQuery(
            world = world,
            category = category,
            region = region,
            genre = genre,
            laneKey = if (catalogCategory) null else key,
        )
    }
}
