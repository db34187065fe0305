package com.torvaren.client.feature.subscription

/** Payment method picker: [CARD] = bank card, [SBP] = Faster Payments system. */
private enum class PaymentMethod { CARD, SBP }
