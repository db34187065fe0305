/*
 * Serializable body that pairs a required email with optional, null-defaulting device fields.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RequestOtpBody(
    val email: String,
    val deviceUuid: String? = null,
    val deviceName: String? = null,
)
