/*
 * Describes a serializable session report: the byte count as text, optional subscription traffic
 * counters, and a quota-exceeded flag that defaults to false.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionReportResult(
    val sessionId: String,
    val bytesReported: String,
    val subscription: SubscriptionCounters? = null,
    val quotaExceeded: Boolean = false,
    val quotaReason: String? = null,
    val quotaMessage: String? = null,
) {
    /**
     * Used traffic and its limit, both kept as strings.
     */
    @Serializable
    data class SubscriptionCounters(
        val trafficUsedBytes: String,
        val trafficLimitBytes: String,
    )
}
