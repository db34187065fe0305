/*
 * Serializable record of one ranked leaderboard row with alias, total and invite count.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val rank: Int,
    val alias: String,
    val total: Double,
    val invites: Int,
)
