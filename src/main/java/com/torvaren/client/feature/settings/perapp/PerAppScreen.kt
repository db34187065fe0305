/*
 * Renders the per-app VPN routing settings screen. It has a header with a back button, a card for
 * choosing among three PerAppMode values, a search field, a switch for system apps and a
 * selectable list of apps. All data comes from PerAppViewModel's state flow, and every user action
 * is handed to a view-model method: setMode, setQuery, toggleShowSystem or toggleSelection. The
 * screen then redraws from the new state, so it keeps no state of its own. The private composables
 * below are stateless pieces that PerAppScreen feeds with values and callbacks.
 */
package com.torvaren.client.feature.settings.perapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Radius
import com.torvaren.client.ui.theme.Spacing

/**
 * The vm default pulls a Hilt-provided view model scoped to the current navigation entry, and a
 * caller may pass its own instead. onBack is invoked only from the round back button in the
 * header.
 */
@Composable
fun PerAppScreen(onBack: () -> Unit, vm: PerAppViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED. The `by` delegate makes every read
    // of state below observe the latest emitted value.
    val state by vm.state.collectAsStateWithLifecycle()
    // Both counts run over state.apps exactly as the view model exposes it. For example, three
    // selected entries in a forty-entry list make the header read "3 из 40". Nothing in this
    // screen filters the list by query or by system flag.
    val selectedCount = state.apps.count { it.selected }
    val total = state.apps.size

    BrandBackdrop {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.md, vertical = Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clip comes before background, border and clickable so the fill, the outline and
                // the press ripple all stay inside the 40dp circle. With a null
                // contentDescription, the button has no spoken label.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Brand.glass2)
                        .border(1.dp, Brand.border, CircleShape)
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = null,
                        tint = Brand.onSurface,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(Modifier.width(Spacing.md))
                Text(
                    text = "Режим VPN для приложений",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Brand.onSurface,
                    maxLines = 1,
                )
            }

            // A single LazyColumn holds the mode card, the hints, the search field and the app
            // rows, so all of them scroll together as one list.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Spacing.xl, vertical = Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // setMode is passed as a function reference, and ModeCards calls it with the
                // PerAppMode of whichever row was tapped.
                item { ModeCards(selected = state.mode, onSelect = vm::setMode) }
                item {
                    HintCard(text = "Перезапустите подключение, чтобы применить изменения.")
                }
                item {
                    // weight(1f) on the title takes all spare width, which pushes the "selected of
                    // total" counter to the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Приложения",
                            style = MaterialTheme.typography.titleSmall,
                            color = Brand.onSurface,
                            modifier = Modifier.weight(1f),
                        )
                        Text(text = "$selectedCount из $total", style = MaterialTheme.typography.labelMedium, color = Brand.onSurfaceMuted)
                    }
                }
                // The field is controlled. It shows state.query, each edit goes to setQuery, and
                // the visible text changes only once the new state comes back.
                item { SearchField(value = state.query, onChange = vm::setQuery) }
                item {
                    SystemAppsRow(checked = state.showSystem, onCheck = vm::toggleShowSystem)
                }
                // While loading, a single spinner item replaces both the app rows and the footer
                // hints. The mode card, search field and switch above it remain usable.
                if (state.loading) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xl), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Brand.red)
                        }
                    }
                } else {
                    // Keying by packageName lets each row keep its identity when the list is
                    // filtered or reordered. LazyColumn throws on duplicate keys, so state.apps
                    // must not hold the same package twice.
                    items(state.apps, key = { it.packageName }) { app ->
                        AppRow(app = app, onToggle = { vm.toggleSelection(app.packageName) })
                    }
                    item {
                        Column(modifier = Modifier.padding(horizontal = Spacing.xs)) {
                            Text(
                                text = "Подсказка: изменения применятся только к новым подключениям.",
                                style = MaterialTheme.typography.labelSmall,
                                color = Brand.onSurfaceMuted,
                            )
                            Text(
                                text = "Приложения, использующие Android VpnService (большинство банков), без root не могут быть исключён целиком (у нас свой TUN). Чтобы полностью использовать большой, включите разрешение Режим VPN из root приложения.",
                                style = MaterialTheme.typography.labelSmall,
                                color = Brand.onSurfaceMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The three options are rebuilt on every composition. The selected one is found by equality
 * against the passed mode. EXCLUDE and INCLUDE share the same icon and differ only in their texts.
 */
@Composable
private fun ModeCards(selected: PerAppMode, onSelect: (PerAppMode) -> Unit) {
    val modes = listOf(
        ModeOption(PerAppMode.ALL, Icons.Outlined.Apps, "Все приложения", "VPN работает для всех приложений"),
        ModeOption(PerAppMode.EXCLUDE, Icons.Outlined.SelectAll, "Все, кроме выбранных", "VPN выключен для выбранных приложений"),
        ModeOption(PerAppMode.INCLUDE, Icons.Outlined.SelectAll, "Только выбранные", "VPN работает только для выбранных приложений"),
    )
    GlassCard(modifier = Modifier.fillMaxWidth(), radius = Radius.lg, padding = Spacing.md) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // The index is needed only to decide whether a divider follows the row.
            modes.forEachIndexed { idx, opt ->
                val isSel = opt.mode == selected
                // The whole row is the tap target. Tapping the mode that is already selected still
                // calls onSelect with that same mode.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.md))
                        .clickable { onSelect(opt.mode) }
                        .padding(horizontal = Spacing.sm, vertical = Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A selected row tints its icon tile red, with an 18 percent alpha fill and a
                    // 55 percent alpha border. Other rows use the neutral glass fill and border.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(Radius.sm))
                            .background(if (isSel) Brand.red.copy(alpha = 0.18f) else Brand.glass2)
                            .border(1.dp, if (isSel) Brand.red.copy(alpha = 0.55f) else Brand.border, RoundedCornerShape(Radius.sm)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            opt.icon,
                            contentDescription = null,
                            tint = if (isSel) Brand.red else Brand.onSurface,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Spacer(Modifier.width(Spacing.md))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = opt.title, style = MaterialTheme.typography.titleSmall, color = Brand.onSurface)
                        Text(text = opt.description, style = MaterialTheme.typography.bodySmall, color = Brand.onSurfaceMuted)
                    }
                    Spacer(Modifier.width(Spacing.sm))
                    RadioDot(selected = isSel)
                }
                // Dividers go only between rows. With three modes, indices 0 and 1 get one and
                // index 2 does not. The 52dp start padding insets the line away from the left
                // edge.
                if (idx < modes.lastIndex) {
                    Box(modifier = Modifier.fillMaxWidth().padding(start = 52.dp).height(1.dp).background(Brand.borderSoft))
                }
            }
        }
    }
}

/**
 * A selected dot is a solid red 22dp circle with a white 8dp centre and a zero-width border. An
 * unselected dot is transparent with a 2dp border outline.
 */
@Composable
private fun RadioDot(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) Brand.red else Color.Transparent)
            .border(if (selected) 0.dp else 2.dp, if (selected) Brand.red else Brand.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * The info badge uses the warning colour at reduced alpha for its fill and border. weight(1f) lets
 * the message take the remaining width and wrap onto several lines.
 */
@Composable
private fun HintCard(text: String) {
    GlassCard(modifier = Modifier.fillMaxWidth(), radius = Radius.lg, padding = Spacing.md) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Brand.warning.copy(alpha = 0.18f))
                    .border(1.dp, Brand.warning.copy(alpha = 0.45f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.Info, contentDescription = null, tint = Brand.warning, modifier = Modifier.size(14.dp)) }
            Spacer(Modifier.width(Spacing.md))
            Text(text = text, style = MaterialTheme.typography.bodyMedium, color = Brand.onSurfaceMuted, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    // The card has zero padding, and the inner Row supplies its own padding, so the whole pill
    // area lines up with the icon and the text.
    GlassCard(modifier = Modifier.fillMaxWidth(), radius = Radius.pill, padding = 0.dp) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = Brand.onSurfaceMuted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(Spacing.sm))
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder sits in the same Box as the text field and is drawn underneath
                // it. It is composed only while value is empty, so it disappears with the first
                // typed character.
                if (value.isEmpty()) Text(text = "Поиск", style = MaterialTheme.typography.bodyLarge, color = Brand.onSurfaceMuted)
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Brand.onSurface),
                    cursorBrush = SolidColor(Brand.red),
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                )
            }
        }
    }
}

/**
 * The switch drops the new Boolean that Switch reports and only calls onCheck, which asks the view
 * model to flip the flag. The displayed position comes solely from checked, so it moves only after
 * the state updates.
 */
@Composable
private fun SystemAppsRow(checked: Boolean, onCheck: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "Показывать системные", style = MaterialTheme.typography.bodyLarge, color = Brand.onSurface, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = { onCheck() },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Brand.red,
                uncheckedThumbColor = Brand.onSurfaceMuted,
                uncheckedTrackColor = Brand.surfaceElevated,
            ),
        )
    }
}

/**
 * Tapping anywhere in the row calls onToggle. The square on the right only mirrors app.selected
 * and has no handler of its own.
 */
@Composable
private fun AppRow(app: AppEntry, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.md))
            .clickable(onClick = onToggle)
            .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(Radius.sm))
                .background(Brand.glass2),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is read into a local val so the null check below can smart-cast it for
            // AsyncImage.
            val icon = app.icon
            if (icon != null) {
                AsyncImage(model = icon, contentDescription = null, modifier = Modifier.size(28.dp))
            } else {
                // Without an icon, the tile shows the label's first character in upper case. For
                // example, a label "maps" shows "M", and an empty label falls back to "?".
                Text(
                    text = app.label.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = Brand.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.width(Spacing.md))
        Text(
            text = app.label,
            style = MaterialTheme.typography.bodyLarge,
            color = Brand.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // A selected entry shows a filled red rounded square with a white check. An unselected
        // entry shows a transparent square with a 1.5dp border.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (app.selected) Brand.red else Color.Transparent)
                .border(1.5.dp, if (app.selected) Brand.red else Brand.border, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (app.selected) Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}
