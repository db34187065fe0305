package com.torvaren.client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Набор цветов, зависящий от темы. Бренд-красный здесь НЕ хранится —
 * он одинаков в обеих темах.
 */
internal class Palette(
    val background: Color, val backgroundDeep: Color,
    val surface: Color, val surfaceElevated: Color, val sheet: Color,
    val glass1: Color, val glass2: Color, val glass3: Color, val cardGlass: Color,
    val borderHi: Color, val border: Color, val borderSoft: Color,
    val onSurface: Color, val onSurfaceMuted: Color, val onSurfaceDim: Color,
    val success: Color, val warning: Color,
    val powerFillCenter: Color, val powerFillEdge: Color,
    val scrim: Color, val glowStrength: Float
)
