/*
 * Serializable result whose absent fields decode as the email channel, no device label, and sent.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OtpSentResult(
    val deliveryChannel: String = "email",
    val deviceLabel: String? = null,
    val sent: Boolean = true
)
