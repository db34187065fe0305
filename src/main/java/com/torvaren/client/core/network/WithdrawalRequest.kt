/*
 * Holds one withdrawal request as plain serializable data: amount, currency, method, address,
 * contact, status and timestamps as strings.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Because of their null defaults, kotlinx.serialization can decode input without rejectionReason,
 * adminNote or processedAt, while every other field must be present.
 */
@Serializable
data class WithdrawalRequest(
    val id: String,
    val amount: Double,
    val currency: String,
    val method: String,
    val address: String,
    val contact: String,
    val status: String,
    val rejectionReason: String? = null,
    val adminNote: String? = null,
    val createdAt: String,
    val processedAt: String? = null
)
