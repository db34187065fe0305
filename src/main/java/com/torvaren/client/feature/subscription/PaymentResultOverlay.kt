package com.torvaren.client.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing
import com.torvaren.client.core.ui.R as UiR

/** Full-screen outcome of a payment: on success the rows of what was bought. */
@Composable
fun PaymentResultOverlay(success: Boolean, purchased: PurchasedInfo?, onClose: () -> Unit) {
    val rows = when (purchased) {
        is PurchasedInfo.Subscription -> listOfNotNull(
            "Срок" to "${purchased.tierMonths} ${monthsWord(purchased.tierMonths)}", "Следующее списание" to purchased.expiresAt,
            "Трафик" to purchased.trafficLabel, purchased.devices?.let { "Лимит устройств" to "$it" },
        )
        is PurchasedInfo.Gigabytes -> listOf("Добавлено" to "+${purchased.addedGb} ${stringResource(UiR.string.buy_gb_unit)}")
        is PurchasedInfo.Devices -> listOf("Устройств" to "+${purchased.count}", "Срок" to "${purchased.months} ${monthsWord(purchased.months)}",
            "Новый лимит" to "${purchased.newLimit}")
        null -> emptyList()
    } + listOfNotNull(purchased?.giftTo?.let { "Подарок для" to it })
    BrandBackdrop {
        Column(Modifier.fillMaxSize().padding(Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically)) {
            val tint = if (success) Brand.success else Brand.red
            Box(Modifier.size(96.dp).clip(CircleShape).background(tint.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
                if (success) Icon(painterResource(UiR.drawable.ic_check), null, Modifier.size(46.dp), tint = tint)
                else Icon(Icons.Filled.Close, null, Modifier.size(46.dp), tint = tint)
            }
            Text(if (success) "Оплата прошла" else "Оплата не прошла", color = Brand.onSurface, fontSize = 24.sp, fontWeight = FontWeight.Black)
            if (!success) Text("Платёж отклонён или возвращён. Попробуйте ещё раз или выберите другой способ оплаты",
                color = Brand.onSurfaceMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
            if (success && rows.isNotEmpty()) GlassCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    rows.forEach { (k, v) ->
                        Row {
                            Text(k, color = Brand.onSurfaceMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Text(v, color = Brand.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            PrimaryButton(text = stringResource(UiR.string.common_understand), onClick = onClose, modifier = Modifier.fillMaxWidth())
        }
    }
}
