/*
 * Provides an AnimatedContent content lambda that draws each label as centered bold 15sp text in
 * Brand.onSurface.
 */
package com.torvaren.client.feature.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.torvaren.client.ui.theme.Brand

/**
 * The label parameter is the AnimatedContent target state; the scope receiver is unused.
 */
@Suppress("unused")
object PowerLabel {
    /** Центрированная жирная подпись для AnimatedContent. */
    internal val content: @Composable AnimatedContentScope.(String) -> Unit = { label ->
        Text(
            text = label,
            color = Brand.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
