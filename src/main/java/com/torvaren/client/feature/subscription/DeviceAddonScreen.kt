package com.torvaren.client.feature.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing

/** Route of the device add-on, for a pack to extend or (null) new slots. */
fun deviceAddonRoute(packId: String?): String = if (packId.isNullOrBlank()) "device_addon" else "device_addon?packId=$packId"

/** Extra device slots: count × months, then country → provider and its own payment page. */
@Composable
fun DeviceAddonScreen(
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onComplete: () -> Unit,
    vm: DeviceAddonViewModel = hiltViewModel(),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    val result = s.paymentResult
    if (result != null) {
        PaymentResultOverlay(result == PaymentResult.SUCCESS, s.purchased) {
            vm.clearResult()
            if (result == PaymentResult.SUCCESS) onComplete()
        }
        return
    }
    val amount = money(s.total, s.info?.addon?.currency ?: "RUB")
    val url = s.paymentUrl
    if (url != null) {
        val leave = { vm.dismissPayment(); onCancel() }
        BackHandler(onBack = leave)
        Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
            Row(Modifier.fillMaxWidth().padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                Text("Оплата · Итого к оплате · $amount", color = Color(0xFF0F172A), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("Закрыть", color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = leave).padding(8.dp))
            }
            WataWebViewFull(url, Modifier.fillMaxWidth().weight(1f))
        }
        return
    }
    var provider by remember(s.paymentProviders) { mutableStateOf(s.paymentProviders?.firstOrNull()) }
    BrandBackdrop {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            PageHeader("Дополнительные устройства", onBack)
            val info = s.info
            if (s.isLoading && info == null) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.red, strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp))
            }
            s.error?.let {
                Text(it, color = Brand.red, fontSize = 13.sp)
                PrimaryButton(text = "Повторить", onClick = vm::refresh, modifier = Modifier.fillMaxWidth())
            }
            if (info != null) {
                Muted("Лимит устройств: ${info.limit}")
                GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (s.packId != null) "Продление пакета" else "Новых мест", color = Brand.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        if (s.packId != null) Text("+${s.count}", color = Brand.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        else Stepper(s.count, vm::setCount)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    info.addon?.periods.orEmpty().forEach { m -> Chip("$m ${monthsWord(m)}", s.months == m) { vm.setMonths(m) } }
                }
                PayBar(s.count, s.price, s.total, "Оплатить · $amount", s.checkoutBusy, vm::openCheckoutSheet)
            }
        }
        if (s.isCheckoutSheetVisible) CheckoutSheet(
            country = s.selectedCountry, providersLoading = s.showCountryList, providers = s.paymentProviders, selected = provider,
            error = s.checkoutError, busy = s.checkoutBusy, amount = amount, onClose = vm::closeCheckoutSheet,
            onCountry = vm::selectCheckoutCountry, onBackToCountries = vm::backToCountryList, onProvider = { provider = it },
            onPay = vm::startCheckout,
        )
    }
}

/** Summary line (slots × price a month) and the pay button. */
@Composable
private fun PayBar(count: Int, price: Double, total: Double, label: String, busy: Boolean, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Muted("$count × ${money(price, "").trim()} в месяц, итого ${money(total, "").trim()}")
            PrimaryButton(text = label, onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = total > 0, loading = busy)
        }
    }
}
