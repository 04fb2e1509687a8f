/*
 * Orders content providers by whether SourceProfiles marks their provider id as catalog evidence.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles

private class LibraryProvidersComparator : Comparator<ContentProvider> {
    /**
     * Boolean order puts false first, so non-evidence providers lead; ties compare equal.
     */
    override fun compare(left: ContentProvider, right: ContentProvider): Int =
        SourceProfiles.isCatalogEvidence(left.providerId).compareTo(
            SourceProfiles.isCatalogEvidence(right.providerId),
        )
}
