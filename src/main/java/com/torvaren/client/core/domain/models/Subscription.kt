/*
 * Holds one subscription record for kotlinx.serialization, with byte counters that default to
 * zero.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input; id, planId, status and both dates are required
 * and stay plain strings.
 */
@Serializable
data class Subscription(
    val id: String,
    val planId: String,
    val plan: PlanRef? = null,
    val status: String,
    val startDate: String,
    val endDate: String,
    val trafficLimitBytes: Long = 0,
    val trafficUsedBytes: Long = 0,
    val totalUsedBytes: Long = 0,
    val whitelistTotalBytes: Long = 0,
    val whitelistUsedBytes: Long = 0,
)
