package com.torvaren.client.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing

object Easings {
    /** Стандартный easing. */
    val standard: Easing = FastOutSlowInEasing

    /** Ease-out: быстрый старт, мягкое приземление. */
    val decelerate: Easing = LinearOutSlowInEasing

    /** Ease-in: медленный старт, быстрый уход. */
    val accelerate: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    /** Кривая M3 emphasized. */
    val emphasized: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
