package com.elvarex.cloudstream4.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The dialogs' button colours: white for confirming, black for dismissing. */
object Colors {
    val whiteButton = ButtonColors(Color.White, Color.Black, Color.LightGray, Color.DarkGray)
    val blackButton = ButtonColors(Color.Black, Color.White, Color.DarkGray, Color.LightGray)
}

/** Whether a focused button draws an outline: on by default where focus is moved by keys (TV). */
val LocalFocusOutlineDefault = staticCompositionLocalOf { isLayout(TV or EMULATOR) }

/** Clips to rounded corners. */
fun Modifier.rounded(): Modifier = clip(RoundedCornerShape(8.dp))
