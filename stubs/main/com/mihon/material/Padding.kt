// Stand-in for the outside UI library's MaterialTheme.padding extension (com.mihon.material): no registry
// serves it. Only the member the app calls, medium.
package com.mihon.material

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Padding {
    val medium: Dp = 16.dp
}

val MaterialTheme.padding: Padding
    get() = Padding
