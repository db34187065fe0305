package com.torvaren.client.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.components.SubPage
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.theme.AppTheme
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing
import com.torvaren.client.core.ui.R as UiR

/** Light, dark or system theme; AppTheme stores the choice and the whole UI recolours. */
@Composable
fun ThemeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    SubPage(stringResource(UiR.string.profile_theme), onBack) {
        Text(stringResource(UiR.string.theme_subtitle), color = Brand.onSurfaceMuted, fontSize = 13.sp)
        GlassCard(modifier = Modifier.fillMaxWidth(), padding = Spacing.sm) {
            Column {
                themeLabels.forEach { (mode, label) ->
                    CheckRow(stringResource(label), AppTheme.mode == mode) { AppTheme.setMode(context, mode) }
                }
            }
        }
    }
}
