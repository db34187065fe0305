package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/** Локальное представление платежа — что клиент знает из backend. */
@Serializable
data class PaymentStatus(
    val id: String,
    val status: String,
    val amount: Double,
    val currency: String,
    val kind: String,
    val tierMonths: Int? = null,
    val customGb: Int? = null,
    val paymentUrl: String? = null,
    val createdAt: String,
)
