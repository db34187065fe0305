/*
 * FadeThrough hands each new targetState to AnimatedContent, which animates the swap using the
 * transform built by fadeThroughSpec. During a change, content is composed for both the outgoing
 * and the incoming state.
 */
package com.torvaren.client.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.torvaren.client.ui.theme.Easings

/**
 * Fade-through transition between content states: the outgoing content
 * fades out quickly, the incoming content fades and slides in after a
 * short delay.
 */
@Composable
fun <T> FadeThrough(
    targetState: T,
    modifier: Modifier = Modifier,
    label: String = "fade-through",
    content: @Composable (T) -> Unit
) {
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = { fadeThroughSpec() },
        label = label
    ) { state ->
        content(state)
    }
}

/**
 * The exit lasts 90 ms, and the enter waits 90 ms before starting. The old content has therefore
 * faded out before the new one appears, and the whole swap ends at 340 ms.
 */
private fun fadeThroughSpec(): ContentTransform {
    // The slide starts 5% of the content height below its resting place: 400 px tall content
    // starts 20 px low and rises to 0.
    val enter = fadeIn(tween(durationMillis = 250, delayMillis = 90, easing = Easings.decelerate)) +
        slideInVertically(tween(durationMillis = 250, delayMillis = 90, easing = Easings.decelerate)) { h ->
            (h * 0.05f).toInt()
        }
    val exit = fadeOut(tween(durationMillis = 90, easing = Easings.accelerate))
    // togetherWith starts both halves at once, so the sequencing comes only from the enter delay.
    return enter togetherWith exit
}
