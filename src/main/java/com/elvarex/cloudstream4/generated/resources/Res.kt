@file:OptIn(InternalResourceApi::class)

package com.elvarex.cloudstream4.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The compose resources the app ships under src/main/assets/composeResources/<this package>/, one
 * entry for each file the code calls (written as the compose resources generator would write it).
 */
object Res {
    object drawable
}

val Res.drawable.check: DrawableResource by lazy {
    DrawableResource(
        "drawable:check",
        setOf(ResourceItem(setOf(), "composeResources/com.elvarex.cloudstream4.generated.resources/drawable/check.xml", -1, -1))
    )
}
