package com.torvaren.client.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {

    /**
     * A getter, not a stored value, so each token read goes through AppTheme and the composition
     * that reads it recomposes when the mode changes.
     */
    private val p: Palette get() = if (AppTheme.isLight) LightPalette else DarkPalette

    /** Активна ли светлая тема. */
    val isLight: Boolean get() = AppTheme.isLight

    // ── Бренд (одинаков в обеих темах) ────────────────────────────────────────
    val Red = Color(0xFFDD0743)
    /**
     * Fixed colours stay stored vals because they never change with the theme.
     */
    val RedSoft = Color(0xFFFF4444)
    val RedDeep = Color(0xFF8E1233)

    // ── Вспомогательные акценты ───────────────────────────────────────────────
    val Pink = Color(0xFFFF8FAE)
    val Magenta = Color(0xFFC72864)

    // ── Тема-зависимые цвета ──────────────────────────────────────────────────
    val Background:         Color get() = p.background
    val BackgroundDeep:     Color get() = p.backgroundDeep
    val Surface:            Color get() = p.surface
    val SurfaceElevated:    Color get() = p.surfaceElevated
    val Sheet:              Color get() = p.sheet

    /** Стёкла. Glass1 < Glass2 < Glass3 = слоистость. */
    val Glass1:             Color get() = p.glass1
    val Glass2:             Color get() = p.glass2
    val Glass3:             Color get() = p.glass3
    val CardGlass:          Color get() = p.cardGlass

    // ── Псевдонимы ────────────────────────────────────────────────────────────
    val SurfaceGlass:       Color get() = Glass2
    val RedSoft2:           Color get() = RedSoft

    val BorderHi:           Color get() = p.borderHi
    val Border:             Color get() = p.border
    val BorderSoft:         Color get() = p.borderSoft

    val OnSurface:          Color get() = p.onSurface
    val OnSurfaceMuted:     Color get() = p.onSurfaceMuted
    val OnSurfaceDim:       Color get() = p.onSurfaceDim

    val Success:            Color get() = p.success
    /**
     * Same value as Red and, unlike Success and Warning, not taken from the palette.
     */
    val Danger = Color(0xFFDD0743)  // красный бренда
    val Warning:            Color get() = p.warning

    val ProgressStart = Color(0xFFFF4444)
    val ProgressEnd   = Color(0xFFDD0743)

    val PowerFillCenter:    Color get() = p.powerFillCenter
    val PowerFillEdge:      Color get() = p.powerFillEdge

    val Scrim:              Color get() = p.scrim
    val GlowStrength:       Float get() = p.glowStrength

    // ── Градиенты и «стеклянное» освещение ────────────────────────────────────
    /** CTA-градиент. */
    val GradientCta = Brush.linearGradient(listOf(Red, Magenta))

    /**
     * Тёплые red-glow блобы — кладутся под стеклянный контент и просвечивают
     * сквозь полупрозрачные стёкла; края мягко гаснут.
     */
    val GlowTopLeft = Brush.radialGradient(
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
     * Centers and radii are in pixels and are not scaled by density or screen size.
     */
    val GlowBottomRight = Brush.radialGradient(
        colors = listOf(
            Color(0x55C72864),
            Color(0x22C72864),
            Color.Transparent
        ),
        center = Offset(2400f, 3400f),
        radius = 1400f
    )

    /** Центральный warm-блик. */
    val GlowCenter = Brush.radialGradient(
        colors = listOf(
            Color(0x33FF8FAE),
            Color(0x11FF8FAE),
            Color.Transparent
        ),
        center = Offset(900f, 1800f),
        radius = 1600f
    )

    /** Тонкий highlight-стык по верхней грани стекла — имитация физической кромки. */
    val GlassEdgeHighlight = Brush.verticalGradient(
        colorStops = arrayOf(
            0f to Color(0x33FFFFFF),
            0.5f to Color(0x0EFFFFFF),
            1f to Color.Transparent
        )
    )

    /** Радиальный глоу вокруг power-button. */
    fun powerGlow(connected: Boolean): Brush = Brush.radialGradient(
        colors = if (connected)
            listOf(Red, RedSoft, RedDeep)
        else
            listOf(Color(0xFF7A1A35), Color(0xFF3A0C1A), Color(0x2B0810)),
        center = Offset.Unspecified,
        radius = Float.POSITIVE_INFINITY
    )

    /**
     * Вертикальное затемнение к низу экрана. В светлой теме фейдит к светлому фону.
     */
    val VignetteBottom: Brush get() = Brush.verticalGradient(
        colorStops = arrayOf(
            0f to Color.Transparent,
            0.70f to Color.Transparent,
            1f to BackgroundDeep
        )
    )
}
