package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/** Страница ленты выплат. */
@Serializable
data class PayoutPage(
    val items: List<PayoutItem>,
    val nextCursor: String? = null,
)
