/*
 * Serializable pending verification record with a code; the requester device label may be absent,
 * and both timestamps stay unparsed strings.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingVerification(
    val id: String,
    val code: String,
    val requesterDeviceLabel: String? = null,
    val expiresAt: String,
    val createdAt: String,
)
