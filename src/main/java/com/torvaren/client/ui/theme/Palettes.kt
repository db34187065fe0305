/*
 * Two fixed colour sets, dark and light, fill the same Palette fields, so the theme can swap one
 * for the other. Colours are ARGB hex with the top byte as alpha, so the glass, border and scrim
 * entries are translucent tints over whatever lies beneath.
 */
package com.torvaren.client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark set: glass1 to glass3 are white at rising alpha, and glowStrength is full at 1f.
 */
internal val DarkPalette = Palette(
    background = Color(0xFF0E0F13), backgroundDeep = Color(0xFF08090C),
    surface = Color(0xFF16171D), surfaceElevated = Color(0xFF1E1F27), sheet = Color(0xFF1A1B22),
    glass1 = Color(0x0FFFFFFF), glass2 = Color(0x1AFFFFFF), glass3 = Color(0x26FFFFFF), cardGlass = Color(0x14FFFFFF),
    borderHi = Color(0x40FFFFFF), border = Color(0x1FFFFFFF), borderSoft = Color(0x0FFFFFFF),
    onSurface = Color(0xFFF5F5F7), onSurfaceMuted = Color(0xFFB0B0B8), onSurfaceDim = Color(0xFF6E6E7A),
    success = Color(0xFF34C759), warning = Color(0xFFFFB020),
    powerFillCenter = Color(0xFF7A1A35), powerFillEdge = Color(0xFF3A0C1A),
    scrim = Color(0x99000000), glowStrength = 1f,
)

/**
 * Light set: the glass and border tints reuse onSurface's colour at low alpha, and glowStrength is
 * halved to 0.5f.
 */
internal val LightPalette = Palette(
    background = Color(0xFFF6F6F8), backgroundDeep = Color(0xFFECECF0),
    surface = Color(0xFFFFFFFF), surfaceElevated = Color(0xFFFFFFFF), sheet = Color(0xFFFFFFFF),
    glass1 = Color(0x0A0F1220), glass2 = Color(0x120F1220), glass3 = Color(0x1C0F1220), cardGlass = Color(0xB3FFFFFF),
    borderHi = Color(0x330F1220), border = Color(0x1F0F1220), borderSoft = Color(0x0F0F1220),
    onSurface = Color(0xFF0F1220), onSurfaceMuted = Color(0xFF6B7280), onSurfaceDim = Color(0xFF9CA3AF),
    success = Color(0xFF1F9D55), warning = Color(0xFFD97706),
    powerFillCenter = Color(0xFFFFD6E0), powerFillEdge = Color(0xFFF5B3C4),
    scrim = Color(0x66FFFFFF), glowStrength = 0.5f,
)
