/*
 * Holds one immutable snapshot of the referral screen, combining loaded server data with view-only
 * state such as the expanded code, the chosen period, paging progress for the payout feed and
 * one-shot error or flash messages.
 */
package com.torvaren.client.feature.subscription

import com.torvaren.client.core.network.CodeDetails
import com.torvaren.client.core.network.LeaderboardEntry
import com.torvaren.client.core.network.PayoutItem
import com.torvaren.client.core.network.ReferralCode
import com.torvaren.client.core.network.ReferralProgram
import com.torvaren.client.core.network.ReferralStats
import com.torvaren.client.core.network.WithdrawalRequest

/**
 * Every field has a default, so ReferralUi() is the empty starting state with period set to MONTH;
 * as a data class it can be updated with copy.
 */
data class ReferralUi(
    val stats: ReferralStats? = null,
    val codes: List<ReferralCode> = emptyList(),
    val program: ReferralProgram? = null,
    val feed: List<PayoutItem> = emptyList(),
    val feedNextCursor: String? = null,
    val feedLoading: Boolean = false,
    val leaderboard: List<LeaderboardEntry> = emptyList(),
    val expandedCodeId: String? = null,
    val codeDetails: CodeDetails? = null,
    val period: ReferralPeriod = ReferralPeriod.MONTH,
    val periodFeed: PeriodStats = PeriodStats(),
    val history: List<WithdrawalRequest> = emptyList(),
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val flash: String? = null,
)
