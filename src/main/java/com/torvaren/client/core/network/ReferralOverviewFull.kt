package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Complete Referral UI payload: {stats, codes[], recentPayouts[], leaderboard[], program{}}.
 */
@Serializable
data class ReferralOverviewFull(
    val stats: ReferralStats,
    val codes: List<ReferralCode> = emptyList(),
    val recentPayouts: List<PayoutItem> = emptyList(),
    val leaderboard: List<LeaderboardEntry> = emptyList(),
    val program: ReferralProgram? = null,
)
