/*
 * Holds a serializable promo result: the end time as text and the duration in days.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PromoResult(
    val activatedUntil: String,
    val durationDays: Int,
)
