package com.torvaren.client.ui.theme

import androidx.compose.ui.unit.dp

object Radius {
    val Sm = 8.dp
    val Md = 14.dp
    val Lg = 20.dp
    val Xl = 28.dp
    /**
     * A radius this large clamps to half the height, giving fully rounded ends.
     */
    val Pill = 999.dp
}
