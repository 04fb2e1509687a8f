/*
 * The result of planning a query is a list of routes, the UseHome case, or Unsupported.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

sealed interface LibraryPlan {
    data class Routes(val routes: List<LibraryRoute>) : LibraryPlan
    data object UseHome : LibraryPlan
    data object Unsupported : LibraryPlan
}
