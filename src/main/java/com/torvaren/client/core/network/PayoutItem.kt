package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Запись журнала выплат.
 */
@Serializable
data class PayoutItem(
    val id: String,
    val type: String,
    val amount: Double,
    val days: Int = 0,
    val currency: String = "RUB",
    val tierAt: String? = null,
    val note: String? = null,
    val createdAt: String,
    val from: String? = null,
)
