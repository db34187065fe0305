/*
 * Paints a dark animated backdrop and frosted rounded surfaces with Compose drawing modifiers.
 * BrandBackdrop fills the area with Brand.backgroundDeep, then a drawWithCache block draws three
 * radial glows and a bottom vignette behind its content, using angles and an intensity from one
 * infinite transition. GlassCard and GlassPill clip to a rounded shape, fill it, draw their
 * children, and then draw overlays and a 1 dp border on top. Animated floats are read inside the
 * cache lambdas, so drawWithCache rebuilds the brushes whenever those values change.
 */
package com.torvaren.client.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Radius
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/*
 * Design system surfaces: a deep, living backdrop (two slowly-drifting radial
 * glows) plus frosted glass cards and pills. The backdrop glows drift only
 * when [BrandBackdrop]'s `animated` is set (off = static positions).
 */

/** Deep ambient backdrop: two slowly-drifting glow fields over the canvas. */
@Composable
fun BrandBackdrop(
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    content: @Composable () -> Unit,
) {
    // All three values come from one transition and run even when animated is false; in that case
    // only the centres stay fixed, while intensity keeps pulsing the glow alpha.
    val transition = rememberInfiniteTransition(label = "backdrop")
    // phaseA makes a full turn every 8 s; phaseB turns the opposite way over 11 s, so the two
    // glows drift out of step.
    val phaseA by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = (2 * PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(8_000, easing = LinearEasing), RepeatMode.Restart),
            label = "phase-a",
        )
    val phaseB by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = -(2 * PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(11_000, easing = LinearEasing), RepeatMode.Restart),
            label = "phase-b",
        )
    // With Reverse, intensity eases from 0.85 to 1.15 and back over 6 s each way, scaling every
    // glow alpha by up to ±15%.
    val intensity by
        transition.animateFloat(
            initialValue = 0.85f,
            targetValue = 1.15f,
            animationSpec =
                infiniteRepeatable(tween(6_000, easing = EaseInOutSine), RepeatMode.Reverse),
            label = "intensity",
        )

    // Centres are in raw pixels, not dp. centerA circles an ellipse around (300, 280) with radii
    // 240 by 200: phase 0 gives (540, 280) and phase π/2 gives (300, 480).
    val drawCache: CacheDrawScope.() -> DrawResult = {
        val glow = intensity * Brand.glowStrength
        val centerA =
            if (animated) Offset(300f + 240f * cos(phaseA), 280f + 200f * sin(phaseA))
            else Offset(150f, 100f)
        val centerB =
            if (animated) {
                // This centre is anchored to the bottom-right corner. On a 1080×1920 area at phase
                // 0 it sits at (1060, 1740).
                Offset(size.width - 300f + 280f * cos(phaseB), size.height - 400f + 220f * sin(phaseB))
            } else {
                // With animation off, the second glow sits 200 px in from the bottom-right corner,
                // and the first sits at (150, 100).
                Offset(size.width - 200f, size.height - 200f)
            }
        val glowA =
            Brush.radialGradient(
                listOf(
                    Color(0xFFFF3E66).copy(alpha = 0.40f * glow),
                    Color(0xFFFF3E66).copy(alpha = 0.18f * glow),
                    Color(0xFFFF3E66).copy(alpha = 0.05f * glow),
                    Color.Transparent,
                ),
                center = centerA,
                radius = 900f,
            )
        val glowB =
            Brush.radialGradient(
                listOf(
                    Color(0xFFC72864).copy(alpha = 0.45f * glow),
                    Color(0xFFC72864).copy(alpha = 0.16f * glow),
                    Color.Transparent,
                ),
                center = centerB,
                radius = 1300f,
            )
        val glowCenter =
            Brush.radialGradient(
                listOf(
                    Color(0xFFFF8FAE).copy(alpha = 0.18f * glow),
                    Color(0xFFFF8FAE).copy(alpha = 0.06f * glow),
                    Color.Transparent,
                ),
                center = Offset(size.width * 0.5f, size.height * 0.55f),
                radius = 1600f,
            )
        val vignette =
            Brush.verticalGradient(
                0f to Color.Transparent,
                0.7f to Color.Transparent,
                1f to Brand.backgroundDeep,
            )
        onDrawBehind {
            // Each drawRect fills the whole area and the gradients fade to transparent beyond
            // their radius. The vignette is drawn last so it darkens the bottom 30% over the
            // glows.
            drawRect(glowA)
            drawRect(glowB)
            drawRect(glowCenter)
            drawRect(vignette)
        }
    }

    // The solid background is drawn before the onDrawBehind layers, so the glows sit over the fill
    // but under content.
    Box(modifier.fillMaxSize().background(Brand.backgroundDeep).drawWithCache(drawCache)) {
        content()
    }
}

/**
 * A frosted-glass card: translucent fill + hairline bright border + a diagonal
 * light shimmer sweeping across the surface. It owns the rounded-corner clip
 * and padding.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    radius: Dp = 22.dp,
    padding: Dp = 16.dp,
    color: Color = Brand.cardGlass,
    shimmer: Boolean = true,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // Sweep runs from -0.3 to 1.3 so the shimmer band starts and ends fully outside the card. The
    // transition runs even when shimmer is false.
    val transition = rememberInfiniteTransition(label = "glass-shimmer")
    val sweep by
        transition.animateFloat(
            initialValue = -0.3f,
            targetValue = 1.3f,
            animationSpec = infiniteRepeatable(tween(6_000, easing = LinearEasing), RepeatMode.Restart),
            label = "sweep",
        )

    val drawCache: CacheDrawScope.() -> DrawResult = {
        val cr = CornerRadius(radius.toPx(), radius.toPx())
        val borderBrush =
            Brush.verticalGradient(0f to Brand.borderHi, 0.5f to Brand.border, 1f to Brand.borderSoft)
        val shimmerBrush =
            if (shimmer) {
                val w = size.width
                val h = size.height
                // The gradient runs diagonally from (cx − 0.2w, 0) to (cx + 0.2w, h) and peaks at
                // 0.18 white in the middle. For w = 300 and sweep 0.5 it spans x 90 to 210; at
                // sweep -0.3 it ends at x = -30, off the card.
                val cx = sweep * w
                Brush.linearGradient(
                    listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.00f),
                        Color.White.copy(alpha = 0.18f),
                        Color.White.copy(alpha = 0.00f),
                        Color.Transparent,
                    ),
                    start = Offset(cx - w * 0.2f, 0f),
                    end = Offset(cx + w * 0.2f, h),
                )
            } else {
                // A null brush makes the ?.let below skip the shimmer draw.
                null
            }
        onDrawWithContent {
            // Children are drawn first so the shimmer and border render on top of them.
            drawContent()
            shimmerBrush?.let { drawRoundRect(brush = it, size = size, cornerRadius = cr) }
            drawRoundRect(
                brush = borderBrush,
                size = size,
                cornerRadius = cr,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }

    // The caller's modifier comes first, so its size applies outside the clip. The two backgrounds
    // stack a solid fill and a top-down white gloss. padding is applied after drawWithCache, so
    // the shimmer and border cover the full card while children are inset.
    Box(
        modifier
            .clip(shape)
            .background(color, shape)
            .background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.20f),
                    0.5f to Color.White.copy(alpha = 0.04f),
                    1f to Color.Transparent,
                ),
                shape,
            )
            .drawWithCache(drawCache)
            .padding(padding),
    ) {
        content()
    }
}

/** A rounded glass pill/chip. */
@Composable
fun GlassPill(
    modifier: Modifier = Modifier,
    corner: Dp = Radius.pill,
    padding: Dp = 0.dp,
    color: Color = Brand.glass2,
    content: @Composable () -> Unit,
) {
    // This follows the same clip, fill and border scheme as the card, but without the gloss or
    // shimmer; padding defaults to 0.
    val shape = RoundedCornerShape(corner)
    val drawCache: CacheDrawScope.() -> DrawResult = {
        val cr = CornerRadius(corner.toPx(), corner.toPx())
        onDrawWithContent {
            drawContent()
            // Unlike GlassCard, the border brush is built inside the draw lambda, so it is
            // recreated on every draw.
            val brush = Brush.verticalGradient(0f to Brand.borderHi, 1f to Brand.border)
            drawRoundRect(
                brush = brush,
                size = size,
                cornerRadius = cr,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
    Box(
        modifier
            .clip(shape)
            .background(color, shape)
            .drawWithCache(drawCache)
            .padding(padding),
    ) {
        content()
    }
}
