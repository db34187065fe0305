/*
 * Serializable request body holding a single refresh token string.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(val refreshToken: String)
