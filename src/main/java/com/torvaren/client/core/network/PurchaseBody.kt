/*
 * Serializable purchase payload for a plan, with optional months or gigabytes and a provider that
 * defaults to manual.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseBody(
    val planId: String,
    val tierMonths: Int? = null,
    val packageGb: Int? = null,
    val paymentProvider: String = "manual",
)
