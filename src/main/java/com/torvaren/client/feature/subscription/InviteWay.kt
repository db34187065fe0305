/*
 * Bundles a title, icon, value and copied string into one record.
 */
package com.torvaren.client.feature.subscription

import androidx.compose.ui.graphics.vector.ImageVector

internal data class InviteWay(
    val title: String,
    val icon: ImageVector,
    val value: String,
    val copied: String
)
