package com.torvaren.client.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.ui.components.SubPage
import com.torvaren.client.core.network.DeviceItem
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing
import com.torvaren.client.core.ui.R as UiR

/** Devices signed in to the account, the limit, add-on packs; "add device" opens the device add-on. */
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    onAddDevice: (packId: String?) -> Unit,
    vm: ProfileViewModel = hiltViewModel(),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // The view model loads the profile only; the list is fetched on each visit.
    LaunchedEffect(Unit) { vm.loadDevices() }

    SubPage("Мои устройства", onBack) {
        GlassCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
            Column {
                Text("${s.devices.size} из ${s.deviceLimit}", color = Brand.onSurface, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text("устройств подключено к аккаунту", color = Brand.onSurfaceMuted, fontSize = 13.sp)
                if (s.devicesOverLimit) {
                    Spacer(Modifier.height(6.dp))
                    Text("Превышен лимит устройств: отвяжите лишние или добавьте места", color = Brand.red, fontSize = 13.sp)
                }
            }
        }
        s.devicesRefreshError?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
        if (s.devicesLoading && s.devices.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.red, strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp))
            }
        }
        s.devices.forEach { d -> DeviceRow(d, enabled = !s.devicesLoading) { vm.logoutDevice(d.id) } }
        s.deviceInfo?.packs?.forEach { pack ->
            GlassCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("+${pack.count} до ${formatEndDate(pack.endDate)}", color = Brand.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("Продлить", color = Brand.red, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).clickable { onAddDevice(pack.id) }.padding(8.dp))
                }
            }
        }
        PrimaryButton(text = "Добавить устройство", onClick = { onAddDevice(null) }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun DeviceRow(d: DeviceItem, enabled: Boolean, onRemove: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(UiR.drawable.ic_devices), null, Modifier.size(24.dp), tint = Brand.red)
            Spacer(Modifier.width(Spacing.md))
            Column(Modifier.weight(1f)) {
                Text(d.name ?: d.platform ?: "Устройство", color = Brand.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(listOfNotNull(d.platform, "ID ${d.shortId}", d.lastSeenAt?.let { "был в сети ${formatEndDate(it)}" }).joinToString(" · "),
                    color = Brand.onSurfaceMuted, fontSize = 12.sp)
            }
            // Unlinking this device would sign it out; the others are unlinked here.
            if (d.current) Text("Это устройство", color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            else Text("Отвязать", color = Brand.red, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).clickable(enabled = enabled, onClick = onRemove).padding(8.dp))
        }
    }
}
