package com.torvaren.client.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    /**
     * The scale mostly grows in 4dp steps; Xxs and Section sit outside it.
     */
    val Xxs = 2.dp
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp
    val Section = 40.dp
}
