package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Sends the refresh token to revoke on the server.
 */
@Serializable
data class LogoutBody(val refreshToken: String)
