/*
 * Lays out a secondary screen inside BrandBackdrop. A round back button and a title sit in a
 * header row, followed by the caller's content, all in one column that scrolls vertically. The
 * content lambda runs in that column's ColumnScope, so its children are direct children of the
 * column. Spacing.md separates them from the header and from each other, and they can use
 * column-scope modifiers such as align.
 */
package com.torvaren.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.client.core.ui.R as UiR
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing

/** A sub-screen page (profile, settings, support): back button and title over the brand backdrop, content scrolling. */
@Composable
fun SubPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BrandBackdrop {
        // verticalScroll comes before padding, so the scroll area fills the screen and the padding
        // scrolls with the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Spacing.xl, vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 40 dp circle is the whole tap target, though the arrow is only 18 dp.
                // Clipping before clickable keeps the press ripple round.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Brand.glass2)
                        .border(1.dp, Brand.border, CircleShape).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.ArrowBack, stringResource(UiR.string.common_back), tint = Brand.onSurface, modifier = Modifier.size(18.dp)) }
                Spacer(Modifier.width(Spacing.md))
                Text(title, color = Brand.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            // Content is emitted straight into the column, so the column's spacedBy gap also
            // applies between the header row and each content child.
            content()
        }
    }
}
