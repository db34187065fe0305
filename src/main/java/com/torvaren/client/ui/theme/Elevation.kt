/*
 * Fixed elevation steps in dp, from Flat at zero to Modal at 8dp.
 */
package com.torvaren.client.ui.theme

import androidx.compose.ui.unit.dp

object Elevation {
    val Flat = 0.dp
    val Card = 1.dp
    val Raised = 3.dp
    val Modal = 8.dp
}
