/*
 * Request body that sends one promo code to apply, as the JSON field code.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApplyPromoBody(val code: String)
