/*
 * Serializable tier: a month count with its price, name optional.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class PlanTier(
    val id: String,
    val months: Int,
    val price: Double,
    val name: String? = null
)
