/*
 * Renders a settings dropdown label as Compose text whose color and weight show whether the row is
 * active.
 */
package com.torvaren.client.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.theme.Brand

internal class DropdownRowLabel(
    private val isActive: Boolean,
    private val label: String,
) {
    @Composable
    fun Content() {
        Text(
            label,
            color = if (isActive) Brand.red else Brand.onSurface,
            fontSize = 13.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.SemiBold
        )
    }
}
