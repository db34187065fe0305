package com.torvaren.client.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.torvaren.client.ui.theme.Easings

/**
 * Staggered entrance animation for list items.
 * Each item animates in with a delay based on its index (capped at [maxDelayMs]),
 * creating a cascading effect.
 *
 * Usage in LazyColumn:
 * ```
 * itemsIndexed(items) { index, item ->
 *     StaggerIn(index = index) {
 *         MyCard(...)
 *     }
 * }
 * ```
 */
@Composable
fun StaggerIn(
    index: Int,
    perItemDelayMs: Int = 30,
    maxDelayMs: Int = 450,
    content: @Composable () -> Unit
) {
    // Starts false so AnimatedVisibility sees a false-to-true change; starting true would show
    // content without any enter animation.
    var visible by remember { mutableStateOf(false) }

    // Become visible after the first composition so the enter transition runs
    LaunchedEffect(Unit) { visible = true }

    // The cap is in milliseconds, not an item count: with the defaults, index 10 waits 300 ms and
    // every index from 15 up waits 450 ms, so long lists never lag far behind.
    val delay = (index * perItemDelayMs).coerceAtMost(maxDelayMs)

    // The slide starts one sixth of the content's height below its final place, so the offset
    // scales with item size.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(
            animationSpec = tween(250, delay, Easings.decelerate)
        ) + slideInVertically(
            animationSpec = tween(250, delay, Easings.decelerate),
            initialOffsetY = { it / 6 }
        ),
    ) {
        content()
    }
}
