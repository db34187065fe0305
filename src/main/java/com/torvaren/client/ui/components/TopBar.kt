/*
 * Draws a full-width header row with a 40dp tap target at each end and a two-word title between
 * them. The outer Row's SpaceBetween spreads its three children across the width. Both callbacks
 * are optional.
 */
package com.torvaren.client.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvaren.client.ui.theme.Brand

/**
 * Branded top bar.
 * Layout: menu button (left) — bold title with the accent word in brand red — notifications button (right).
 */
@Composable
fun BrandTopBar(
    title: String = "GUARD TUNNEL",
    accent: String = "VPN",
    onMenuClick: (() -> Unit)? = null,
    onNotificationsClick: (() -> Unit)? = null,
) {
    // The 8dp padding on every side keeps the buttons and title off the screen edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // A null onMenuClick is allowed: the safe call makes a tap do nothing, but the button
        // stays enabled.
        IconButton(onClick = { onMenuClick?.invoke() }, modifier = Modifier.size(40.dp)) {
        }
        // Wrapping title and accent in one Row lets SpaceBetween place them as a single child.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(title, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.width(6.dp))
            // The accent matches the title's size, weight and spacing, so only its color differs.
            Text(accent, color = Brand.red,
                fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        }
        // Both buttons are 40dp, so the gaps on either side are equal and the title group sits
        // centered.
        IconButton(onClick = { onNotificationsClick?.invoke() }, modifier = Modifier.size(40.dp)) {
        }
    }
}
