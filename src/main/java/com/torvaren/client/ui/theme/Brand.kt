/*
 * Supplies the color and brush tokens the UI draws with. Brand colors and the glow brushes are
 * plain values built once and are the same in both themes. The theme-dependent tokens are getters
 * that go through palette on every read. Because palette consults AppTheme.isLight, which reads
 * Compose state, a read during composition gets the light or dark set in force at that moment. A
 * change through AppTheme.setMode or updateSystem is therefore seen by the next read without any
 * extra call.
 */
package com.torvaren.client.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {

    /**
     * Not cached: each access re-evaluates the mode, so no token keeps the old set after a theme
     * switch.
     */
    private val palette: Palette get() = if (AppTheme.isLight) LightPalette else DarkPalette

    /** Активна ли светлая тема. */
    val isLight: Boolean get() = AppTheme.isLight

    // ── Бренд (одинаков в обеих темах) ────────────────────────────────────────
    val red = Color(0xFFDD0743)
    /**
     * redSoft and redDeep are fixed brand shades; powerGlow uses them, after red, as its connected
     * gradient stops.
     */
    val redSoft = Color(0xFFFF4444)
    val redDeep = Color(0xFF8E1233)

    // ── Вспомогательные акценты ───────────────────────────────────────────────
    val pink = Color(0xFFFF8FAE)
    val magenta = Color(0xFFC72864)

    // ── Тема-зависимые цвета ──────────────────────────────────────────────────
    val background:         Color get() = palette.background
    val backgroundDeep:     Color get() = palette.backgroundDeep
    val surface:            Color get() = palette.surface
    val surfaceElevated:    Color get() = palette.surfaceElevated
    val sheet:              Color get() = palette.sheet

    /** Стёкла. glass1 < glass2 < glass3 = слоистость. */
    val glass1:             Color get() = palette.glass1
    val glass2:             Color get() = palette.glass2
    val glass3:             Color get() = palette.glass3
    val cardGlass:          Color get() = palette.cardGlass

    // ── Псевдонимы ────────────────────────────────────────────────────────────
    val surfaceGlass:       Color get() = glass2
    /**
     * Aliases only forward: surfaceGlass follows glass2 and therefore the theme, while this one
     * returns the fixed redSoft in both themes.
     */
    val redSoft2:           Color get() = redSoft

    val borderHi:           Color get() = palette.borderHi
    val border:             Color get() = palette.border
    val borderSoft:         Color get() = palette.borderSoft

    val onSurface:          Color get() = palette.onSurface
    val onSurfaceMuted:     Color get() = palette.onSurfaceMuted
    val onSurfaceDim:       Color get() = palette.onSurfaceDim

    val success:            Color get() = palette.success
    /**
     * Same value as red and, unlike success and warning, not taken from the palette.
     */
    val danger = red  // красный бренда
    val warning:            Color get() = palette.warning

    /**
     * These repeat the literal values of redSoft and red instead of referring to them, so editing
     * those brand colors leaves the progress gradient unchanged.
     */
    val progressStart = Color(0xFFFF4444)
    val progressEnd   = Color(0xFFDD0743)

    /**
     * Unlike these palette fills, powerGlow uses fixed colors, so the button glow looks the same
     * in both themes.
     */
    val powerFillCenter:    Color get() = palette.powerFillCenter
    val powerFillEdge:      Color get() = palette.powerFillEdge

    val scrim:              Color get() = palette.scrim
    val glowStrength:       Float get() = palette.glowStrength

    // ── Градиенты и «стеклянное» освещение ────────────────────────────────────
    /** CTA-градиент. */
    val gradientCta = Brush.linearGradient(listOf(red, magenta))

    /**
     * Тёплые red-glow блобы — кладутся под стеклянный контент и просвечивают
     * сквозь полупрозрачные стёкла; края мягко гаснут.
     */
    val glowTopLeft = Brush.radialGradient(
        colors = listOf(
            Color(0x66FF3E66),
            Color(0x33FF3E66),
            Color(0x11FF3E66),
            Color.Transparent
        ),
        center = Offset(150f, 100f),
        radius = 900f
    )

    /**
     * Center and radius are absolute pixel values, not fractions of the drawn area, so how much of
     * this blob shows depends on the size of what it fills. For a 2000×3000 area the center (2400,
     * 3400) lies beyond the bottom-right corner, about 566px from it, so only part of the 1400px
     * blob falls inside.
     */
    val glowBottomRight = Brush.radialGradient(
        colors = listOf(
            Color(0x55C72864),
            Color(0x22C72864),
            Color.Transparent
        ),
        center = Offset(2400f, 3400f),
        radius = 1400f
    )

    /** Центральный warm-блик. */
    val glowCenter = Brush.radialGradient(
        colors = listOf(
            Color(0x33FF8FAE),
            Color(0x11FF8FAE),
            Color.Transparent
        ),
        center = Offset(900f, 1800f),
        radius = 1600f
    )

    /** Тонкий highlight-стык по верхней грани стекла — имитация физической кромки. */
    val glassEdgeHighlight = Brush.verticalGradient(
        colorStops = arrayOf(
            0f to Color(0x33FFFFFF),
            0.5f to Color(0x0EFFFFFF),
            1f to Color.Transparent
        )
    )

    /** Радиальный глоу вокруг power-button. */
    fun powerGlow(connected: Boolean): Brush = Brush.radialGradient(
        colors = if (connected)
            listOf(red, redSoft, redDeep)
        else
            listOf(Color(0xFF7A1A35), Color(0xFF3A0C1A), Color(0xFF2B0810)),
        center = Offset.Unspecified,
        radius = Float.POSITIVE_INFINITY
    )

    /**
     * Вертикальное затемнение к низу экрана. В светлой теме фейдит к светлому фону.
     */
    val vignetteBottom: Brush get() = Brush.verticalGradient(
        colorStops = arrayOf(
            0f to Color.Transparent,
            0.70f to Color.Transparent,
            1f to backgroundDeep
        )
    )
}
