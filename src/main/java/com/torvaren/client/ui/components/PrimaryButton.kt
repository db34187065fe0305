/*
 * Draws the main call-to-action button: a rounded gradient box showing either its label or, while
 * loading, a white spinner. label defaults to text, so when a caller gives both, label is shown.
 * Disabling dims the button to half opacity and blocks taps. Loading blocks taps without dimming.
 */
package com.torvaren.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.theme.Brand

/** Brand-gradient pill button; callers name its text `text` or `label`. While loading it shows a spinner and ignores taps. */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    label: String = text,
) {
    // The caller's modifier comes first, so its size and padding wrap the whole pill. Clipping
    // comes before the background and clickable, so the gradient and the ripple stay inside the 28
    // dp corners. The inner padding comes last, so the padded area is still tappable.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Brand.gradientCta)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Because of the 52 dp minimum height, switching between spinner and text does not shrink
        // the button below that height.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
