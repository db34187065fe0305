/*
 * Serializable promo activation response; subscription is null when the payload omits that field.
 */
package com.torvaren.client.core.network

import com.torvaren.client.core.domain.models.Subscription
import kotlinx.serialization.Serializable

@Serializable
data class ActivatePromoResult(
    val durationDays: Int,
    val subscription: Subscription? = null,
)
