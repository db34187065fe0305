/*
 * Serializable holder of an access token and refresh token; decoding fails if either is missing.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String
)
