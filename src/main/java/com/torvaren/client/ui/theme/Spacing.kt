package com.torvaren.client.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    /**
     * The scale mostly grows in 4dp steps; xxs and section sit outside it.
     */
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val xxxl = 32.dp
    val section = 40.dp
}
