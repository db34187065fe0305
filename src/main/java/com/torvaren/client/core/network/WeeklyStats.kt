package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Weekly usage statistics. Every field is optional on the wire and falls back
 * to an empty list, zero or null when absent.
 */
@Serializable
data class WeeklyStats(
    val days: List<String> = emptyList(),
    val dayLabels: List<String> = emptyList(),
    val bytesPerDay: List<Long> = emptyList(),
    val totalBytes: Long = 0L,
    val totalBytesPrevWeek: Long = 0L,
    /** Week-over-week change in percent; null when not available. */
    val weekOverWeekPct: Int? = null,
    val sessions: Int = 0,
    /** Longest single session in minutes. */
    val longestSessionMinutes: Int = 0,
    val downloadBytes: Long = 0L,
    val uploadBytes: Long = 0L,
    val threatsBlocked: Int = 0,
)
