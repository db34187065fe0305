/*
 * Describes a plan's pricing, duration, traffic limit and attached tiers, packages and countries
 * as an immutable serializable data record.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then take those defaults; for
 * example, an absent currency becomes RUB and an absent durationDays becomes 30.
 */
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val planType: String? = null,
    val currency: String = "RUB",
    val price: Double = 0.0,
    val durationDays: Int = 30,
    val trafficLimitGb: Int = 0,
    val bonusGbPerMonth: Int? = null,
    val pricePerGb: Double? = null,
    val isActive: Boolean = true,
    val tiers: List<PlanTier> = emptyList(),
    val packages: List<WhitelistPackage> = emptyList(),
    val countries: List<PlanCountry> = emptyList()
)
