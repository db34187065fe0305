/*
 * Holds a referral account's balance, tier progress, reward percentages and invite totals as one
 * serializable value.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless balance, totalInvited, totalRevenue, totalReward, totalWithdrawn and
 * codesCount are present; other missing fields take their defaults.
 */
@Serializable
data class ReferralStats(
    val balance: Double,
    val bonusDays: Int = 0,
    val tier: String = "BRONZE",
    val tierProgress: Double = 0.0,
    val tierNext: String? = null,
    val invitesToNextTier: Int = 0,
    val currentFirstPercent: Int = 30,
    val currentRecurringPercent: Int = 20,
    val bonusDaysPerInvite: Int = 7,
    val activeInvites: Int = 0,
    val totalInvited: Int,
    val totalRevenue: Double,
    val totalReward: Double,
    val totalWithdrawn: Double,
    val codesCount: Int
)
