/*
 * Serializable record of a purchase: payment id, amount, currency, provider and payment URL.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResult(
    val paymentId: String,
    val amount: Double,
    val currency: String,
    val provider: String,
    val paymentUrl: String,
)
