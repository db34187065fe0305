/*
 * Lists the payment options, each pairing a Russian display label and icon with a provider string;
 * CARD, STRIPE and MANUAL share the card icon and differ only by label and provider.
 */
package com.torvaren.client.feature.subscription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.CurrencyBitcoin
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class PayMethod(val title: String, val icon: ImageVector, val provider: String) {
    CARD("Карта (RU)", Icons.Default.CreditCard, "yookassa"),
    STRIPE("Карта (международная)", Icons.Default.CreditCard, "stripe"),
    CRYPTO("Криптовалюта", Icons.Default.CurrencyBitcoin, "crypto"),
    MANUAL("Ручная оплата", Icons.Default.CreditCard, "manual")
}
