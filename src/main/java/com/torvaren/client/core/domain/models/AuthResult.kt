package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Result of a successful auth request: the token pair plus the authenticated user.
 */
@Serializable
data class AuthResult(
    val accessToken: String,
    val refreshToken: String,
    val user: User
)
