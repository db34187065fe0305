/*
 * Serializable report of a session's location and bytes used.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * The byte count is a String, and the timestamps and session key default to null.
 */
@Serializable
data class SessionReportBody(
    val locationId: String,
    val bytesUsed: String,
    val connectedAt: String? = null,
    val disconnectedAt: String? = null,
    val sessionKey: String? = null,
)
