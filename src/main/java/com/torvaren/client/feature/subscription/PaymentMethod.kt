package com.torvaren.client.feature.subscription

/** Payment method picker: [CARD] = bank card, [SBP] = Faster Payments system. */
internal enum class PaymentMethod { CARD, SBP }
