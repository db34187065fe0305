/*
 * Corner radius steps in dp; pill at 999dp is far above the rest.
 */
package com.torvaren.client.ui.theme

import androidx.compose.ui.unit.dp

object Radius {
    val sm = 8.dp
    val md = 14.dp
    val lg = 20.dp
    val xl = 28.dp
    val pill = 999.dp
}
