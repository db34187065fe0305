package com.torvaren.client.feature.settings.perapp

import androidx.compose.ui.graphics.vector.ImageVector
import com.torvaren.client.core.domain.settings.PerAppMode

/**
 * Pairs a per-app mode with the icon and text shown for it; the per-app screen builds one per
 * mode.
 */
internal data class ModeOption(
    val mode: PerAppMode,
    val icon: ImageVector,
    val title: String,
    val description: String,
)
