/*
 * Holds the immutable state of the subscription screen: available plans, the current subscription,
 * loading and error flags, a promo message and a payment URL.
 */
package com.torvaren.client.feature.subscription

import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.domain.models.Subscription

data class SubscriptionUiState(
    val plans: List<Plan> = emptyList(),
    val subscription: Subscription? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val promoMessage: String? = null,
    val paymentUrl: String? = null,
)
