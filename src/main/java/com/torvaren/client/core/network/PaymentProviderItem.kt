/*
 * Serializable pair of provider and mode strings; both must be present when decoding, as neither
 * has a default.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentProviderItem(
    val provider: String,
    val mode: String
)
