/*
 * Serializable request body pairing a promo code with the device fingerprint.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ActivatePromoBody(
    val code: String,
    val deviceFingerprint: String,
)
