package com.torvaren.client.feature.home

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.models.OwnSource
import com.torvaren.client.core.domain.models.Subscription
import com.torvaren.client.core.ui.R
import com.torvaren.client.feature.subscription.countryFlagEmoji
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.LocalAuthSnackHost
import com.torvaren.client.ui.theme.Brand

private const val GB = 1024.0 * 1024 * 1024

/**
 * Главный экран: кнопка питания, состояние, выбранная локация и трафик.
 * Запуск без входа (кроме своего ключа) показывает снэк входа, как плитка быстрых настроек.
 */
@Composable
fun HomeScreen(
    onOpenLocations: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenInbox: () -> Unit,
    onOpenSettings: () -> Unit,
    vm: HomeViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val authSnack = LocalAuthSnackHost.current
    val state by vm.vpnState.collectAsStateWithLifecycle()
    val authorized by vm.isAuthorized.collectAsStateWithLifecycle()
    val selectedId by vm.selectedLocationId.collectAsStateWithLifecycle()
    val location by vm.currentLocation.collectAsStateWithLifecycle()
    val ownSource by vm.currentOwnSource.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()

    LaunchedEffect(vm) { vm.notices.collect(AuthSnackCollector(authSnack)) }
    // init already loaded once; sign-in and sign-out load the profile and list again.
    var seenAuth by rememberSaveable { mutableStateOf(authorized) }
    LaunchedEffect(authorized) { if (authorized != seenAuth) { seenAuth = authorized; vm.refresh() } }

    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vm.toggleConnection()
    }
    val onPower = {
        val starting = state is VpnState.Disconnected || state is VpnState.Error
        when {
            !starting -> vm.toggleConnection()
            !authorized && !OwnKeyIds.isOwn(selectedId) -> authSnack.show()
            else -> runCatching { VpnService.prepare(context) }.getOrNull()
                ?.let { consent.launch(it) } ?: vm.toggleConnection()
        }
    }
    val ping by produceState<Int?>(null, location?.id) {
        value = location?.let { tcpPing(it.ip, it.port ?: 443, 1_500) }
    }

    BrandBackdrop {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Header(refreshing, onOpenSupport, onOpenInbox, onOpenSettings)
            Spacer(Modifier.height(28.dp))
            PowerButton(state, onPower)
            Spacer(Modifier.height(10.dp))
            val connected = state as? VpnState.Connected
            Text(
                stringResource(if (connected != null) R.string.status_protected else R.string.status_unprotected),
                color = if (connected != null) Brand.success else Brand.onSurfaceMuted,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            val reason = when (val s = state) {
                is VpnState.Error -> s.message
                is VpnState.Reconnecting -> s.reason
                else -> null
            }
            reason?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Brand.red, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            if (connected != null) {
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Counter(stringResource(R.string.home_download), "↓ ${mb(connected.bytesIn)}")
                    Counter(stringResource(R.string.home_upload), "↑ ${mb(connected.bytesOut)}")
                }
            }
            Spacer(Modifier.height(24.dp))
            LocationCard(location, ownSource, selectedId != null, ping, onOpenLocations)
            user?.let { u ->
                Spacer(Modifier.height(14.dp))
                u.subscription?.let { TrafficCard(it, onOpenSubscription) } ?: NoSubscriptionCard(onOpenSubscription)
            }
        }
    }
}

@Composable
private fun Header(refreshing: Boolean, onOpenSupport: () -> Unit, onOpenInbox: () -> Unit, onOpenSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_brand_mark), null, Modifier.size(34.dp))
        Spacer(Modifier.width(10.dp))
        if (refreshing) CircularProgressIndicator(color = Brand.red, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
        Spacer(Modifier.weight(1f))
        HeaderIcon(R.drawable.ic_support, "Поддержка", onOpenSupport)
        Spacer(Modifier.width(8.dp))
        HeaderIcon(R.drawable.ic_bell, "Уведомления", onOpenInbox)
        Spacer(Modifier.width(8.dp))
        HeaderIcon(R.drawable.ic_settings, "Настройки", onOpenSettings)
    }
}

@Composable
private fun HeaderIcon(icon: Int, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape)
            .background(Brand.glass2).border(1.dp, Brand.border, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(painterResource(icon), label, Modifier.size(18.dp), tint = Brand.onSurface) }
}

@Composable
private fun PowerButton(state: VpnState, onClick: () -> Unit) {
    val label = stringResource(
        when (state) {
            is VpnState.Connected -> R.string.power_connected
            is VpnState.Connecting, is VpnState.Reconnecting -> R.string.power_connecting
            else -> R.string.power_disconnected
        }
    )
    Box(
        Modifier.size(168.dp).clip(CircleShape)
            .background(Brand.powerGlow(state is VpnState.Connected))
            .border(1.dp, Brand.border, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.PowerSettingsNew, label, Modifier.size(64.dp), tint = Color.White) }
    Spacer(Modifier.height(14.dp))
    AnimatedContent(targetState = label, label = "power", content = PowerLabel.content)
}

@Composable
private fun Counter(title: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Brand.onSurfaceMuted, fontSize = 11.sp)
        Text(value, color = Brand.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LocationCard(
    location: LocationItem?,
    ownSource: OwnSource?,
    hasSelection: Boolean,
    ping: Int?,
    onClick: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val flag = location?.let { countryFlagEmoji(it.countryCode) }
            if (flag != null) Text(flag, fontSize = 26.sp)
            else Icon(
                painterResource(if (ownSource != null) R.drawable.ic_key else R.drawable.ic_globe), null,
                Modifier.size(26.dp), tint = Brand.red,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    location?.country ?: stringResource(if (hasSelection) R.string.home_no_server else R.string.home_choose_location),
                    color = Brand.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                (ownSource?.title ?: location?.serverName ?: location?.techLabel)?.let {
                    Text(it, color = Brand.onSurfaceMuted, fontSize = 12.sp)
                }
            }
            ping?.let { Text("$it мс", color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = Brand.onSurfaceMuted)
        }
    }
}

@Composable
private fun TrafficCard(sub: Subscription, onBuy: () -> Unit) {
    val t = TrafficSummary(sub.trafficUsedBytes / GB, sub.whitelistTotalBytes / GB, sub.whitelistUsedBytes / GB)
    GlassCard(Modifier.fillMaxWidth(), padding = 18.dp) {
        Column {
            if (sub.trafficLimitBytes <= 0) {
                Text(stringResource(R.string.home_unlimited_title), color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.home_unlimited_sub), color = Brand.onSurfaceMuted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text("${stringResource(R.string.home_unlimited_used)}: ${gb(t.usedGb)}", color = Brand.onSurface, fontSize = 13.sp)
            } else {
                val pct = (sub.trafficUsedBytes * 100 / sub.trafficLimitBytes).toInt().coerceIn(0, 100)
                Text(stringResource(R.string.home_percent_used, pct), color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator({ pct / 100f }, Modifier.fillMaxWidth(), color = Brand.red, trackColor = Brand.glass2)
                Spacer(Modifier.height(6.dp))
                Text("${gb(t.usedGb)} из ${gb(sub.trafficLimitBytes / GB)}", color = Brand.onSurfaceMuted, fontSize = 12.sp)
            }
            if (t.hasPackage) {
                Spacer(Modifier.height(14.dp))
                Text("${stringResource(R.string.home_package_left)}: ${gb(t.packageLeftGb)}", color = Brand.onSurface, fontSize = 13.sp)
                // Under a tenth of the package counts as running low.
                val warn = when {
                    t.packageLeftGb <= 0.0 -> R.string.home_out_title
                    t.packageLeftGb < t.packageGb / 10 -> R.string.home_low_title
                    else -> null
                }
                warn?.let {
                    Text(stringResource(it), color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.home_low_sub), color = Brand.onSurfaceMuted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.home_buy_gb), color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onBuy).padding(vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun NoSubscriptionCard(onBuy: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onBuy), padding = 18.dp) {
        Column {
            Text(stringResource(R.string.locations_locked_title), color = Brand.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.locations_buy_sub), color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

private fun gb(v: Double): String = "%.1f ГБ".format(v)

private fun mb(bytes: Long): String = "%.1f МБ".format(bytes / 1_048_576.0)
