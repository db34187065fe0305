/*
 * Serializable record of a created payment, holding its id, amount, currency, provider and payment
 * URL.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentResult(
    val paymentId: String,
    val amount: Double,
    val currency: String,
    val provider: String,
    val paymentUrl: String
)
