/*
 * Serializable record of one invited user's activation, purchase and earnings figures.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except firstPaymentAt, which defaults to null when absent.
 */
@Serializable
data class InvitedRow(
    val id: String,
    val alias: String,
    val isActive: Boolean,
    val activatedAt: String,
    val hasPurchased: Boolean,
    val firstPaymentAt: String? = null,
    val spent: Double,
    val earned: Double,
    val recurringEarned: Double,
)
