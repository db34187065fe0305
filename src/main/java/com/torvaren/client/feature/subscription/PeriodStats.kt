package com.torvaren.client.feature.subscription

/** Статистика за период (invites/earned/days). */
data class PeriodStats(val invites: Int = 0, val earned: Double = 0.0, val days: Int = 0)
