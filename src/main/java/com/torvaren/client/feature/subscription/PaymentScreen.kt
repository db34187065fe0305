package com.torvaren.client.feature.subscription

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/** Pays a plan tier by one of the fixed methods; the provider's page opens in place. */
@Composable
fun PaymentScreen(
    planId: String,
    months: Int,
    amountTotal: Double,
    currency: String,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    vm: SubscriptionViewModel = hiltViewModel(),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    val url = s.paymentUrl
    BrandBackdrop {
        Column(Modifier.fillMaxSize().padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            PageHeader("Оплата", onBack)
            GlassCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(s.plans.firstOrNull { it.id == planId }?.name ?: planId, color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Muted("$months ${monthsWord(months)} · ${money(amountTotal, currency)}")
                }
            }
            if (url != null) {
                WataWebViewFull(url, Modifier.fillMaxWidth().weight(1f))
                PrimaryButton(text = "Готово", onClick = onSuccess, modifier = Modifier.fillMaxWidth())
            } else PayMethod.entries.forEach { m ->
                GlassCard(Modifier.fillMaxWidth().clickable(enabled = !s.loading) { vm.purchase(planId, months, m.provider) }, padding = 14.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(m.icon, null, Modifier.size(22.dp), tint = Brand.red)
                        Spacer(Modifier.width(Spacing.md))
                        Text(m.title, color = Brand.onSurface, fontSize = 15.sp)
                    }
                }
            }
            s.error?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
        }
    }
}
