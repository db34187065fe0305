/*
 * Holds an offer of extra devices, decoded with kotlinx.serialization; every property has a
 * default, so absent keys become false, zero, "RUB", empty or null.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAddonOffer(
    val enabled: Boolean = false,
    val pricePerMonth: Double = 0.0,
    val currency: String = "RUB",
    val periods: List<Int> = emptyList(),
    val maxNew: Int = 0,
    val subscriptionActive: Boolean = false,
    val priceRub: Double = 0.0,
    val priceEur: Double? = null,
    val subscriptionDevices: Int = 0,
    val maxWithSubscription: Int = 0,
)
