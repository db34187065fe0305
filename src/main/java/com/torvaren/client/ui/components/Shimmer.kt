/*
 * Draws loading placeholders. shimmerBrush builds a moving gradient, ShimmerBlock and ShimmerLine
 * paint rounded boxes with it, and ShimmerListRow stacks two lines inside a GlassCard. Every
 * caller of shimmerBrush runs its own infinite transition.
 */
package com.torvaren.client.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Radius
import com.torvaren.client.ui.theme.Spacing

import androidx.compose.animation.core.LinearEasing

/**
 * Skeleton shimmer placeholders.
 * Use whenever data is loading rather than empty; signals "state is being
 * fetched" vs raw black screen.
 */
@Composable
fun shimmerBrush(): Brush {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Moves linearly from -1 to 2 over 1500 ms, then restarts at -1. At 0.5, the gradient runs
    // from (500, 0) to (1100, 600).
    val translate by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = LinearEasing)
        ),
        label = "shimmer-pos"
    )
    // The base colour sits at both ends and hi sits in the middle, so a single bright diagonal
    // band sweeps across in pixel coordinates, independent of the box size.
    val base = Brand.glass1
    val hi = Brand.glass3
    return Brush.linearGradient(
        colors = listOf(base, hi, base),
        start = Offset(x = 1000f * translate, y = 0f),
        end = Offset(x = 1000f * translate + 600f, y = 600f)
    )
}

/** Fixed-shape rectangle shimmer. */
@Composable
fun ShimmerBlock(
    modifier: Modifier = Modifier,
    corner: Dp = Radius.md
) {
    // The block's size comes only from the caller's modifier. Clipping before background keeps the
    // brush inside the rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner))
            .background(shimmerBrush())
    )
}

/** Single-line shimmer at the default text height. */
@Composable
fun ShimmerLine(width: Dp, height: Dp = 14.dp) {
    // Width and height are applied first so the clip and gradient fill exactly that box.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(Radius.sm))
            .background(shimmerBrush())
    )
}

/** Row-shaped shimmer — for list placeholders. */
@Composable
fun ShimmerListRow(modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier.fillMaxWidth(), radius = Radius.xl, padding = Spacing.md) {
        // Gives 8 dp between the two bars: a 16 dp title bar and a 12 dp subtitle bar, 180 dp and
        // 240 dp wide.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ShimmerLine(width = 180.dp, height = 16.dp)
            ShimmerLine(width = 240.dp, height = 12.dp)
        }
    }
}
