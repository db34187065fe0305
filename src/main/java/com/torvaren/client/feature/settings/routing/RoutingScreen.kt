package com.torvaren.client.feature.settings.routing

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.feature.settings.NavRow
import com.torvaren.client.ui.components.SubPage
import com.torvaren.client.feature.settings.SettingsSection
import com.torvaren.client.feature.settings.SettingsViewModel
import com.torvaren.client.feature.settings.SwitchRow
import com.torvaren.client.feature.settings.perAppModes
import com.torvaren.client.feature.settings.routingModes
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing

@Composable
fun RoutingScreen(onBackClick: () -> Unit, onNavigateToPerApp: () -> Unit, vm: SettingsViewModel = hiltViewModel()) {
    val s by vm.state.collectAsStateWithLifecycle()
    SubPage("Маршрутизация", onBackClick) {
        SettingsSection("Какой трафик идёт через VPN") {
            routingModes.forEach { (mode, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(s.routingMode == mode, role = Role.RadioButton) { vm.setRoutingMode(mode) }
                        .padding(horizontal = Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(s.routingMode == mode, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = Brand.red))
                    Text(label, style = MaterialTheme.typography.bodyLarge, color = Brand.onSurface, modifier = Modifier.padding(Spacing.sm))
                }
            }
        }
        SettingsSection("Исключения") {
            SwitchRow("Локальная сеть в обход VPN", s.bypassLan, vm::setBypassLan)
            SwitchRow("Российские сайты в обход VPN", s.bypassRu, vm::setBypassRu)
            NavRow("Приложения", perAppModes.getValue(s.perAppMode), onNavigateToPerApp)
        }
    }
}
