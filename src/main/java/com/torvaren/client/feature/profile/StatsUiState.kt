/*
 * Snapshot of a weekly stats load: data, in-progress flag, error text.
 */
package com.torvaren.client.feature.profile

import com.torvaren.client.core.network.WeeklyStats

data class StatsUiState(
    val data: WeeklyStats? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
