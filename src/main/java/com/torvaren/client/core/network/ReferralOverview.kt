/*
 * Serializable referral codes and stats; when codes is missing from the input, it decodes as an
 * empty list.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ReferralOverview(
    val codes: List<ReferralCode> = emptyList(),
    val stats: ReferralStats,
)
